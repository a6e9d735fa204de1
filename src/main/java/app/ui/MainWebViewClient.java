/*
 * Handles page-load callbacks for the main WebView. Only http and https links load inside it, and
 * other schemes go to the system as VIEW intents. Page start shows the progress bar and hides the
 * no-network view, and page finish hides the bar again.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calrovo.treeofmind.MainActivity;

public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        // A missing scheme also lands here, since equalsIgnoreCase returns false for null.
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            // 非 http(s) 链接交给系统处理
            try {
                this.activity.startActivity(new Intent("android.intent.action.VIEW", uri));
            } catch (Throwable e) {
                Log.w("MainActivity", "Cannot handle url: " + uri, e);
            }
            // Returns true even when no app took the intent, so the WebView never loads a
            // non-http(s) link itself.
            return true;
        }
        return false;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.progressBar.setVisibility(View.VISIBLE);
        activity.progressBar.setProgress(10);
        activity.noNetworkView.hide();
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        activity.progressBar.setVisibility(View.GONE);
        activity.progressBar.setProgress(100);
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only main-frame failures show the toast; failed images, scripts and other subresources
        // are ignored.
        if (request.isForMainFrame()) {
            Toast.makeText(this.activity, "页面加载失败", Toast.LENGTH_SHORT).show();
        }
    }
}
