/*
 * Dialog button handler for a download link. Mode 0 copies the URL to the clipboard as plain text
 * and shows a short toast; any other mode opens the URL with an ACTION_VIEW intent. If parsing
 * fails or no app can handle the intent, the Throwable is caught and a toast is shown instead.
 */
package com.calrovo.treeofmind.update;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public final class LinkClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Activity activity;
    public final String url;

    public LinkClickListener(Activity activity, String url, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.url = url;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                // The first argument is the clip's label; the URL itself is the clip's text.
                ClipData clip = ClipData.newPlainText("APK下载", this.url);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(activity, "链接已复制", Toast.LENGTH_SHORT).show();
                break;
            default:
                String targetUrl = this.url;
                try {
                    // Uri.parse does not validate the string, so a malformed URL surfaces only
                    // when startActivity fails, and the catch below handles that.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(targetUrl));
                    this.activity.startActivity(browserIntent);
                } catch (Throwable t) {
                    Toast.makeText(this.activity, "无法打开链接", Toast.LENGTH_SHORT).show();
                }
        }
    }
}
