// Stand-in for AndroidX's saved-state registry: providers' bundles are saved by key and restored.
package C;

import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ComponentRegistry {
    private final Map<String, Provider> providers = new LinkedHashMap<>();
    private Bundle restored;

    public void registerProvider(String key, Provider provider) {
        // A key that is already registered is silently replaced here, unlike AndroidX's
        // SavedStateRegistry, which throws.
        providers.put(key, provider);
    }

    public void restore(Bundle savedInstanceState) {
        restored = savedInstanceState == null ? null : savedInstanceState.getBundle("registry");
    }

    public Bundle consumeRestoredState(String key) {
        if (restored == null) {
            return null;
        }
        Bundle state = restored.getBundle(key);
        restored.remove(key);
        return state;
    }

    public void save(Bundle outState) {
        Bundle all = new Bundle();
        for (Map.Entry<String, Provider> entry : providers.entrySet()) {
            all.putBundle(entry.getKey(), entry.getValue().saveState());
        }
        outState.putBundle("registry", all);
    }

    public interface Provider {
        Bundle saveState();
    }
}
