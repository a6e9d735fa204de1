// Stand-in for AndroidX's WindowCompat / WindowInsetsControllerCompat: edge-to-edge content, and
// bars that a swipe shows for a moment.
package M;

import android.view.Window;
import android.view.WindowInsetsController;

public final class WindowInsetsHelper {
    private WindowInsetsHelper() {
    }

    public static void prepareInsets(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void restoreInsets(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
