// Stand-in for AndroidX's back-press dispatcher: back presses go to the last enabled callback.
package g;

import java.util.ArrayList;
import java.util.List;

public final class CallbackRegistry {
    private final List<BackPressedCallback> callbacks = new ArrayList<>();

    public void register(Object owner, BackPressedCallback callback) {
        // The owner is ignored here; AndroidX ties the callback to the owner's lifecycle.
        callbacks.add(callback);
    }

    /** True when a callback took the back press. */
    boolean dispatch() {
        for (int i = callbacks.size() - 1; i >= 0; i--) {
            BackPressedCallback callback = callbacks.get(i);
            if (callback.enabled) {
                callback.handleOnBackPressed();
                return true;
            }
        }
        return false;
    }
}
