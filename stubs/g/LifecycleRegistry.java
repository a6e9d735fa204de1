// Stand-in for AndroidX's lifecycle registry: a(observer) adds, f(observer) removes; each
// observer's b(owner) runs when the owner is destroyed.
package g;

import androidx.lifecycle.f_2;
import androidx.lifecycle.u_2;

import java.util.ArrayList;
import java.util.List;

public final class LifecycleRegistry {
    private final u_2 owner;
    private final List<f_2> observers = new ArrayList<>();

    public LifecycleRegistry(u_2 owner) {
        this.owner = owner;
    }

    public void a(f_2 observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void f(f_2 observer) {
        observers.remove(observer);
    }

    void destroy() {
        for (f_2 observer : new ArrayList<>(observers)) {
            observer.b(owner);
        }
    }
}
