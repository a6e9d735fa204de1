/*
 * Dialog button handler whose behaviour depends on mode. Mode 0 reads the payload as UpdateInfo,
 * shows a non-cancelable horizontal progress dialog ranging 0–100, and starts ApkDownloadTask on a
 * new single-thread executor. Any other mode reads the payload as a File and passes it straight to
 * the installer with an empty URL. The payload type must agree with the mode, or the cast in
 * onClick throws ClassCastException.
 */
package com.calrovo.treeofmind.update;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.calrovo.treeofmind.MainActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.ble.device.AppUpdateUtils;

public final class DownloadClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final Object payload;

    public DownloadClickListener(MainActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                UpdateInfo updateInfo = (UpdateInfo) payload;
                
                // Show download progress dialog
                ProgressDialog progressDialog = new ProgressDialog(activity);
                progressDialog.setTitle("正在下载更新");
                progressDialog.setMessage("请稍候...");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setMax(100);
                // The dialog is non-cancelable because only ApkVerifyTask dismisses it, once the
                // download has ended.
                progressDialog.setCancelable(false);
                progressDialog.show();
                
                ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();
                downloadExecutor.execute(new ApkDownloadTask(activity, updateInfo, progressDialog));
                // shutdown lets the queued task finish and then ends the thread, so each click's
                // thread does not linger.
                downloadExecutor.shutdown();
                break;
            default:
                java.io.File apkFile = (java.io.File) payload;
                MainActivity activity2 = this.activity;
                AppUpdateUtils.installApk(activity2, apkFile, "");
        }
    }
}
