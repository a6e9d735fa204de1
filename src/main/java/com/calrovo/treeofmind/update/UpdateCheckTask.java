/*
 * Background check that asks the update endpoint about this product, platform and tier, parses the
 * JSON into UpdateInfo with Gson, and acts only when the server's version code exceeds the
 * installed one. It records the force flag in AppUpdateUtils, then looks for an earlier download
 * at the fixed path ApkDownloadTask writes to. If that file passes the package-name, version and
 * signature checks, the install prompt is posted to the UI thread; otherwise the update dialog is.
 * Any failure, from the request through parsing, is logged as a warning and otherwise ignored.
 */
package com.calrovo.treeofmind.update;

import android.net.Uri;
import android.util.Log;

import com.calrovo.treeofmind.MainActivity;

import com.google.gson.Gson;

import java.util.Arrays;

import app.ble.device.AppUpdateUtils;

public final class UpdateCheckTask implements Runnable {
    public final MainActivity activity;

    public UpdateCheckTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        int localVersion;
        try {
            // The base URL can be overridden by a JVM system property; the query parameters are
            // appended to whichever base is used.
            Uri.Builder uriBuilder = Uri.parse(System.getProperty("treeofmind.update.url", "https://api.updates.example/mapi/oa/public/app/update")).buildUpon();
            uriBuilder.appendQueryParameter("productCode", "treeofmind");
            uriBuilder.appendQueryParameter("platform", "ANDROID_TABLET");
            uriBuilder.appendQueryParameter("tier", "basic");
            
            // A null result skips all further work, so an unreachable server shows the user
            // nothing.
            String jsonRaw = AppUpdateUtils.httpGet(uriBuilder.build().toString());
            if (jsonRaw != null) {
                Gson gson = new Gson();
                // A body of JSON null makes fromJson return null, and the field access below then
                // throws into the outer catch.
                UpdateInfo info = (UpdateInfo) gson.fromJson(jsonRaw, UpdateInfo.class);
                localVersion = AppUpdateUtils.getVersionCode(activity);
                // Example: server 12 against installed 11 goes ahead; an equal or lower server
                // version ends the check silently.
                if (info.versionCode > localVersion) {
                    // The flag is set before the cache check, so it is recorded on both branches.
                    AppUpdateUtils.forceUpdate = (info.forceUpdate == 1);
                    java.io.File cachedApk = new java.io.File(activity.getExternalFilesDir("Download"), "app-update-treeofmind-basic.apk");
                    boolean isSafeBuildToInstall = false;
                    if (cachedApk.exists()) {
                        try {
                            android.content.pm.PackageInfo pkgInfo = activity.getPackageManager().getPackageArchiveInfo(cachedApk.getAbsolutePath(), android.content.pm.PackageManager.GET_SIGNATURES);
                            // The cached file must be at least the server's version, not merely
                            // newer than the installed one; an older cached file is ignored and
                            // the full update dialog is shown instead.
                            if (pkgInfo != null && activity.getPackageName().equals(pkgInfo.packageName) && pkgInfo.versionCode >= info.versionCode
                                    && signaturesMatch(activity, pkgInfo)) {
                                isSafeBuildToInstall = true;
                            }
                        } catch (Exception ignored) {}
                    }

                    if (isSafeBuildToInstall) {
                        try {
                            activity.runOnUiThread(new UpdateActionRunnable(activity, cachedApk, 1));
                        } catch (Exception ignored) {}
                    } else {
                        activity.runOnUiThread(new UpdateActionRunnable(activity, info, 2));
                    }
                }
            }
        } catch (Throwable t) {
            Log.w("UpdateChecker", "版本检查失败（静默忽略）", t);
        }
    }

    /**
     * The same set comparison as in ApkVerifyTask: both arrays non-empty and equal in length, each
     * containing all of the other's entries.
     */
    private static boolean signaturesMatch(MainActivity activity, android.content.pm.PackageInfo archiveInfo) throws Exception {
        android.content.pm.Signature[] installed = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES).signatures;
        android.content.pm.Signature[] archived = archiveInfo.signatures;
        if (installed == null || archived == null || installed.length == 0 || installed.length != archived.length) return false;
        return Arrays.asList(installed).containsAll(Arrays.asList(archived))
                && Arrays.asList(archived).containsAll(Arrays.asList(installed));
    }
}
