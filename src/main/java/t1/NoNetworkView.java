/*
 * Frame layout for the offline state. It holds an icon, that icon's pulse animator and the retry
 * runnable that RetryClickListener runs.
 */
package t1;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** The view shown instead of the page while there is no network. */
public final class NoNetworkView extends FrameLayout {
    public ImageView iconView;
    public ObjectAnimator pulseAnimator;
    public Runnable retryCallback;

    public NoNetworkView(Context context) {
        super(context);
    }

    public static int dpToPx(Context context, int dp) {
        // Example: 16 dp at density 2.5 is 40 px after rounding.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    public void setRetryCallback(Runnable retryCallback) {
        this.retryCallback = retryCallback;
    }

    /** Stops the pulse and fades the view out, then removes it from the layout. */
    public void hide() {
        // The pulse is cancelled even when the view is already gone, so a hidden view keeps no
        // animation running.
        if (pulseAnimator != null) {
            pulseAnimator.cancel();
            pulseAnimator = null;
        }
        if (getVisibility() == View.GONE) {
            return;
        }
        // Cancelling first makes repeated calls restart the fade rather than stack fades. GONE is
        // set only when the fade ends, and alpha stays at 0 afterwards.
        animate().cancel();
        animate().alpha(0.0F).setDuration(200L).withEndAction(() -> setVisibility(View.GONE)).start();
    }
}
