// Stand-in for AppCompat's context listener: takes back the state that AppCompatInitializer saved.
package g;

import android.content.Context;

public final class LifecycleCallback implements AppCompatBaseActivity.ContextListener {
    public final AppCompatBaseActivity activity;

    public LifecycleCallback(AppCompatBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onContextAvailable(Context context) {
        // The restored state is discarded here; AppCompat hands it to its delegate.
        activity.stateRegistry.consumeRestoredState("androidx:appcompat");
    }
}
