// Stand-in for AndroidX's ViewCompat holder of per-view data.
package viewutil;

import java.util.WeakHashMap;

public final class ViewUtilsHolder {
    public static final WeakHashMap sViewCache = new WeakHashMap();

    private ViewUtilsHolder() {
    }
}
