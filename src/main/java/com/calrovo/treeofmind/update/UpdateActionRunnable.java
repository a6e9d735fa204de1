/*
 * UI-thread action posted after an update check, chosen by mode. Modes 0 and 1 both read the
 * payload as a File and show the install prompt for it. Any other mode reads it as UpdateInfo and
 * builds the version dialog, whose positive button starts the download through
 * DownloadClickListener mode 0.
 */
package com.calrovo.treeofmind.update;

import android.app.AlertDialog;

import com.calrovo.treeofmind.MainActivity;

import java.io.File;

import app.ble.device.AppUpdateUtils;

public final class UpdateActionRunnable implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final Object payload;

    public UpdateActionRunnable(MainActivity activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                File apkFile = (File) payload;
                AppUpdateUtils.showInstallPrompt(activity, apkFile);
                break;
            case 1:
                File cachedApk = (File) payload;
                AppUpdateUtils.showInstallPrompt(activity, cachedApk);
                break;
            default:
                UpdateInfo updateInfo = (UpdateInfo) payload;
                // A null change log becomes an empty body rather than the text "null". Example:
                // versionName "2.1" with no change log gives the version line followed by a blank
                // line.
                String msg = "发现新版本 v" + updateInfo.versionName +
                        "\n\n" + (updateInfo.changeLog != null ? updateInfo.changeLog : "");
                AlertDialog.Builder dlg = new AlertDialog.Builder(activity)
                        .setTitle("版本更新").setMessage(msg)
                        .setPositiveButton("立即更新", new DownloadClickListener(activity, updateInfo, 0));
                // Only forceUpdate == 1 removes the skip button and makes the dialog
                // non-cancelable. Any other value, including 0 when the field is missing from the
                // JSON, lets the user skip.
                if (updateInfo.forceUpdate != 1) {
                    dlg.setNegativeButton("暂不更新", null);
                    dlg.setCancelable(true);
                } else {
                    dlg.setCancelable(false);
                }
                dlg.show();
        }
    }
}
