/*
 * Dialog click handler whose mode, fixed at construction, picks the reaction. Mode 1 applies the
 * clicked rotation, and every other mode clears activity.dialog and finishes the activity.
 */
package app.ui;

import android.content.DialogInterface;

import com.calrovo.treeofmind.MainActivity;

public final class MainDialogClickListener implements DialogInterface.OnClickListener {
    public final int which;
    public final MainActivity activity;

    public MainDialogClickListener(MainActivity activity, int which) {
        this.which = which;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int position) {
        switch (which) {
            case 0 -> {
                activity.dialog = null;
                activity.finish();
            }
            case 1 -> {
                // List positions are zero-based and rotations start at 1, so position 0 becomes
                // rotation 1.
                int selectedRotation = position + 1;
                activity.applyRotation(selectedRotation, true, true);
                dialog.dismiss();
            }
            default -> {
                activity.dialog = null;
                activity.finish();
            }
        }
    }
}
