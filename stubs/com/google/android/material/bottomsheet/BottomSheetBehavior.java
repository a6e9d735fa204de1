// Stand-in for Material's BottomSheetBehavior: the fields its saved state reads.
package com.google.android.material.bottomsheet;

public class BottomSheetBehavior<V> {
    public int peekHeight;
    public int state = 4;
    public boolean fitToContents = true;
    public boolean hideable;
    public boolean skipCollapsed;
}
