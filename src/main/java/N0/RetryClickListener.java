/*
 * Runs the no-network view's current retry callback on click.
 */
package N0;

import android.view.View;

import t1.NoNetworkView;

/** Kind 4 runs the no-network view's retry callback. */
public final class RetryClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public RetryClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Read per click, so a callback set after this listener is attached still runs; null means
        // the click does nothing.
        Runnable callback = ((NoNetworkView) target).retryCallback;
        if (callback != null) {
            callback.run();
        }
    }
}
