/*
 * Gson target for the update endpoint's JSON; each field binds by its serialized name, and fields
 * missing from the response keep their Java defaults of 0 or null.
 */
package com.calrovo.treeofmind.update;

import com.google.gson.annotations.SerializedName;

class UpdateInfo {
    @SerializedName("versionCode")
    int versionCode;
    @SerializedName("versionName")
    String versionName;
    @SerializedName("downloadUrl")
    String downloadUrl;
    @SerializedName("changeLog")
    String changeLog;
    @SerializedName("forceUpdate")
    int forceUpdate;

    /**
     * Gson can create instances through this private constructor by reflection.
     */
    private UpdateInfo() {}
}
