/*
 * Dialog button handler for the permission to install from unknown sources. Mode 0 opens this
 * package's page in the system settings and falls back to the manual download dialog if that
 * screen can't be started. Other modes go straight to the manual download dialog with no extra
 * note. The message field goes where other callers pass the download URL.
 */
package com.calrovo.treeofmind.update;

import android.content.DialogInterface;
import android.content.Intent;

import com.calrovo.treeofmind.MainActivity;

import app.ble.device.AppUpdateUtils;

public final class UnknownSourceClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final MainActivity activity;
    public final String message;

    public UnknownSourceClickListener(MainActivity activity, String message, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                MainActivity activityRef = this.activity;
                try {
                    // The "package:" URI opens the settings page for this app specifically.
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, android.net.Uri.parse("package:" + activityRef.getPackageName()));
                    activityRef.startActivity(intent);
                } catch (Throwable e) {
                    AppUpdateUtils.showManualDownloadDialog(activityRef, this.message, "无法打开设置");
                }
                break;
            default:
                String msg = this.message;
                MainActivity targetActivity = this.activity;
                AppUpdateUtils.showManualDownloadDialog(targetActivity, msg, null);
        }
    }
}
