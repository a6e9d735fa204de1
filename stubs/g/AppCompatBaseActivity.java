// Stand-in for AppCompat's activity base (no registry here serves AndroidX): saved-state and
// context listeners, lifecycle observers, activity-result launchers, back callbacks, action bar.
package g;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import C.ComponentRegistry;

import androidx.activity.result.ActivityResultCallback;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import contract.ResultContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import launcher.ResultLauncher;

public class AppCompatBaseActivity extends Activity implements LifecycleOwner {
    public final ComponentRegistry stateRegistry = new ComponentRegistry();
    /** The lifecycle registry: its observers are told when the activity is destroyed. */
    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    private final List<ContextListener> contextListeners = new ArrayList<>();
    private final CallbackRegistry callbackRegistry = new CallbackRegistry();
    private final Map<Integer, ResultLauncher> launchers = new HashMap<>();
    private ActionBarHelper actionBarHelper;
    private int nextRequestCode = 0x100;

    public final void addContextListener(ContextListener listener) {
        // A listener added after onCreate is never called here, whereas AndroidX calls it at once
        // when the context is already available.
        contextListeners.add(listener);
    }

    public final CallbackRegistry getCallbackRegistry() {
        return callbackRegistry;
    }

    @Override
    public final Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    public final ActionBarHelper getActionBarHelper() {
        if (actionBarHelper == null && getActionBar() != null) {
            actionBarHelper = new ActionBarHelper(getActionBar());
        }
        return actionBarHelper;
    }

    /** Registers a launcher whose results reach the callback. */
    public final ResultLauncher registerForActivityResult(ResultContract contract, ActivityResultCallback<Object> callback) {
        // Request codes restart at 0x100 in each activity and no launcher state goes into saved
        // state here. AndroidX's result registry saves its keys and codes.
        int requestCode = nextRequestCode++;
        ResultLauncher launcher = new ResultLauncher(this, contract, callback, requestCode);
        launchers.put(requestCode, launcher);
        return launcher;
    }

    /** Called by a launcher that is unregistered. */
    public final void removeLauncher(int requestCode) {
        launchers.remove(requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        stateRegistry.restore(savedInstanceState);
        for (ContextListener listener : contextListeners) {
            listener.onContextAvailable(this);
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        stateRegistry.save(outState);
    }

    @Override
    protected void onDestroy() {
        lifecycleRegistry.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!callbackRegistry.dispatch()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ResultLauncher launcher = launchers.get(requestCode);
        if (launcher != null) {
            launcher.deliverPermissions(permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ResultLauncher launcher = launchers.get(requestCode);
        if (launcher != null) {
            launcher.deliverResult(resultCode, data);
        }
    }

    /** Told once the activity's context is available, before its own onCreate work. */
    public interface ContextListener {
        void onContextAvailable(Context context);
    }
}
