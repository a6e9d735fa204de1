/*
 * Holds a view together with its recorded top and left layout positions, both starting at 0.
 */
package behavior;

import android.view.View;

/** The child's laid-out place, which the behavior keeps it at. */
public final class OffsetState {
    public final View view;
    public int layoutTop;
    public int layoutLeft;

    public OffsetState(View view) {
        this.view = view;
    }
}
