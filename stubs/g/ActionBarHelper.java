// Stand-in for AppCompat's action bar: applies the hidden state to the framework action bar.
package g;

import android.app.ActionBar;

public final class ActionBarHelper {
    public final ActionBar actionBar;
    public boolean hidden;

    public ActionBarHelper(ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    public void applyState(boolean fromSystem) {
        if (hidden) {
            actionBar.hide();
        } else {
            actionBar.show();
        }
    }
}
