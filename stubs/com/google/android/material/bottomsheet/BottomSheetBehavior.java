// Stand-in for Material's BottomSheetBehavior: the fields its saved state reads.
package com.google.android.material.bottomsheet;

public class BottomSheetBehavior<V> {
    /** Peek height. */
    public int N;
    /** State. */
    public int e = 4;
    /** Fit to contents. */
    public boolean b = true;
    /** Hideable. */
    public boolean I;
    /** Skip collapsed. */
    public boolean J;
}
