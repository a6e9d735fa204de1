/*
 * Back-press handler for MainActivity that steps back through the web view's history before it
 * lets the activity close.
 */
package W;

import com.calrovo.treeofmind.MainActivity;

import g.BackPressedCallback;

/** Back goes back in the page's history when it can, else the activity finishes. */
public final class WindowCallback extends BackPressedCallback {
    public final MainActivity activity;

    public WindowCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleOnBackPressed() {
        // A null web view, or one already at its first page, falls through to finish().
        if (activity.webView != null && activity.webView.canGoBack()) {
            activity.webView.goBack();
        } else {
            activity.finish();
        }
    }
}
