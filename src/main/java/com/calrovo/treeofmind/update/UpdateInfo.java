package com.calrovo.treeofmind.update;

import g1.b_2;

/**
 * Parsed from the update response JSON. forceUpdate 1 makes the update mandatory, and any other
 * value makes it optional.
 */
class UpdateInfo {
    @b_2("versionCode")
    int versionCode;
    @b_2("versionName")
    String versionName;
    @b_2("downloadUrl")
    String downloadUrl;
    @b_2("changeLog")
    String changeLog;
    @b_2("forceUpdate")
    int forceUpdate;

    private UpdateInfo() {}
}
