/*
 * Downloads the package named by UpdateInfo on a background thread and writes it to a fixed file
 * in the app's external "Download" directory, posting percentage updates to the progress dialog on
 * the UI thread. When it finishes it hands control to ApkVerifyTask on the UI thread. It passes
 * the file on success, or null if the response was not 200 or any step threw. The catch takes any
 * Throwable, so the handoff runs after every outcome, and the verify task is what closes the
 * dialog.
 */
package com.calrovo.treeofmind.update;

import tasks.ProgressUpdateRunnable;

import android.app.ProgressDialog;

import com.calrovo.treeofmind.MainActivity;

import java.net.HttpURLConnection;
import java.net.URL;

public final class ApkDownloadTask implements Runnable {
    public final MainActivity activity;
    public final UpdateInfo updateInfo;
    public final ProgressDialog progressDialog;

    public ApkDownloadTask(MainActivity activity, UpdateInfo updateInfo, ProgressDialog progressDialog) {
        this.activity = activity;
        this.updateInfo = updateInfo;
        this.progressDialog = progressDialog;
    }

    @Override
    public final void run() {
        HttpURLConnection connection = null;
        java.io.File apkFile = null;
        try {
            URL url = new URL(updateInfo.downloadUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("GET");
            // Only HTTP 200 leads to a download; any other status leaves apkFile null, and the
            // verify step treats that as a failure.
            if (connection.getResponseCode() == 200) {
                // getContentLength returns -1 when the server sends no length, so totalLength is
                // not positive and no progress updates are posted.
                long totalLength = connection.getContentLength();
                // UpdateCheckTask looks at this same path for a cached build, so a finished
                // download can be offered on a later check without being fetched again.
                apkFile = new java.io.File(activity.getExternalFilesDir("Download"), "app-update-treeofmind-basic.apk");
                try (java.io.InputStream in = connection.getInputStream();
                     java.io.FileOutputStream out = new java.io.FileOutputStream(apkFile)) {
                    byte[] buffer = new byte[8192];
                    long downloaded = 0;
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        downloaded += read;
                        if (totalLength > 0) {
                            // Multiplying before dividing keeps integer precision, and long
                            // arithmetic avoids overflow. Example: 2,500,000 of 10,000,000 bytes
                            // gives 2,500,000*100/10,000,000 = 25.
                            int progress = (int) (downloaded * 100 / totalLength);
                            // One UI post is made per buffer read of up to 8192 bytes.
                            activity.runOnUiThread(new ProgressUpdateRunnable(progressDialog, progress, 4));
                        }
                    }
                    out.flush();
                }
            }
        } catch (Throwable e) {
            android.util.Log.e("UpdateChecker", "下载 APK 失败", e);
            // Resetting to null means a partly written file is never passed on as a download.
            apkFile = null;
        } finally {
            if (connection != null) connection.disconnect();
        }

        java.io.File finalApkFile = apkFile;
        activity.runOnUiThread(new ApkVerifyTask(progressDialog, finalApkFile, activity, updateInfo));
    }
}
