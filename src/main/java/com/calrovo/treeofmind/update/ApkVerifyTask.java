/*
 * Runs on the UI thread after a download to close the progress dialog and decide whether the file
 * may be installed. The file passes only if the platform parses it as a package whose name equals
 * the running app's, whose signer set equals the installed app's, and whose version code is
 * strictly greater than the installed one. A passing file goes to the installer. On any failure,
 * including a null file or an exception, the file is deleted if present and the manual download
 * dialog opens with the original URL.
 */
package com.calrovo.treeofmind.update;

import android.app.ProgressDialog;

import com.calrovo.treeofmind.MainActivity;

import java.util.Arrays;

import app.ble.device.AppUpdateUtils;

public final class ApkVerifyTask implements Runnable {
    public final ProgressDialog progressDialog;
    public final java.io.File apkFile;
    public final MainActivity activity;
    public final UpdateInfo updateInfo;

    public ApkVerifyTask(ProgressDialog progressDialog, java.io.File apkFile, MainActivity activity, UpdateInfo updateInfo) {
        this.progressDialog = progressDialog;
        this.apkFile = apkFile;
        this.activity = activity;
        this.updateInfo = updateInfo;
    }

    @Override
    public final void run() {
        // The dialog is dismissed first, so it closes whether or not verification succeeds.
        this.progressDialog.dismiss();
        boolean verified = false;
        try {
            if (apkFile != null) {
                android.content.pm.PackageInfo pkgInfo = activity.getPackageManager().getPackageArchiveInfo(apkFile.getAbsolutePath(), android.content.pm.PackageManager.GET_SIGNATURES);
                if (pkgInfo != null && activity.getPackageName().equals(pkgInfo.packageName) && signaturesMatch(activity, pkgInfo)) {
                    int localVersion = AppUpdateUtils.getVersionCode(activity);
                    // The check is strictly greater, so a package equal to the installed version
                    // is rejected.
                    if (pkgInfo.versionCode > localVersion) verified = true;
                }
            }
        } catch (Throwable ignored) {
        }
        
        if (verified) {
            AppUpdateUtils.installApk(activity, apkFile, updateInfo.downloadUrl);
        } else {
            if (apkFile != null) apkFile.delete();
            AppUpdateUtils.showManualDownloadDialog(activity, updateInfo.downloadUrl, "更新包校验失败");
        }
    }

    /**
     * Compares the signer arrays as sets: the lengths must match and each array must contain all
     * of the other's entries, so order does not matter. Example: installed [A,B] against archive
     * [B,A] matches, while [A] against [A,B] fails on length. Exceptions from getPackageInfo reach
     * run(), whose catch leaves verified false.
     */
    private static boolean signaturesMatch(MainActivity activity, android.content.pm.PackageInfo archiveInfo) throws Exception {
        android.content.pm.Signature[] installed = activity.getPackageManager()
                .getPackageInfo(activity.getPackageName(), android.content.pm.PackageManager.GET_SIGNATURES).signatures;
        android.content.pm.Signature[] archived = archiveInfo.signatures;
        // Rejecting an empty installed array keeps two empty arrays from counting as a match.
        if (installed == null || archived == null || installed.length == 0 || installed.length != archived.length) return false;
        return Arrays.asList(installed).containsAll(Arrays.asList(archived))
                && Arrays.asList(archived).containsAll(Arrays.asList(installed));
    }
}
