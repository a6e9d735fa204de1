// Stand-in for AndroidX's lifecycle observer: b(owner) runs on destroy.
package androidx.lifecycle;

public interface f_2 {
    void b(u_2 owner);
}
