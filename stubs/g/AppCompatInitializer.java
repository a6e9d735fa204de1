// Stand-in for AppCompat's saved-state provider ("androidx:appcompat").
package g;

import android.os.Bundle;

import C.ComponentRegistry;

public final class AppCompatInitializer implements ComponentRegistry.Provider {
    public final AppCompatBaseActivity activity;

    public AppCompatInitializer(AppCompatBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public Bundle saveState() {
        // Always an empty Bundle here; AppCompat saves its delegate's state into it.
        return new Bundle();
    }
}
