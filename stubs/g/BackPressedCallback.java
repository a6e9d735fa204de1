// Stand-in for AndroidX's OnBackPressedCallback.
package g;

public abstract class BackPressedCallback {
    /**
     * Defaults to true here; AndroidX's OnBackPressedCallback takes its enabled state in the
     * constructor.
     */
    public boolean enabled = true;

    public abstract void handleOnBackPressed();
}
