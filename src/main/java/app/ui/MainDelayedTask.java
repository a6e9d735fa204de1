/*
 * Runs one of two deferred actions chosen by the action code. Code 0 opens a single-choice screen
 * rotation dialog, and any other value calls startServiceAndLoad on the activity.
 */
package app.ui;

import alert.DialogParams;

import android.content.Context;
import android.content.SharedPreferences;

import com.calrovo.treeofmind.MainActivity;

import dialogs.MaterialDialogBuilder;

public final class MainDelayedTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainDelayedTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0 -> {
                SharedPreferences prefs = activity.getSharedPreferences("display_settings", Context.MODE_PRIVATE);
                int savedRotation = prefs.getInt("screen_rotation", 1);
                // Stored rotations run from 1 to 4; anything else, such as 0 or 7, falls back to
                // 1.
                int defaultSelection = (savedRotation >= 1 && savedRotation <= 4) ? savedRotation : 1;
                MaterialDialogBuilder builder = new MaterialDialogBuilder(activity);
                DialogParams params = builder.params;
                params.title = "屏幕方向";
                String[] items = MainActivity.rotationLabels;
                MainDialogClickListener listener = new MainDialogClickListener(activity, 1);
                params.items = items;
                params.itemsListener = listener;
                // Items are zero-based, so a saved rotation of 3 checks index 2, and
                // MainDialogClickListener in mode 1 adds the 1 back when an item is chosen.
                params.checkedItem = defaultSelection - 1;
                params.singleChoice = true;
                params.negativeText = "取消";
                // The Cancel button has no listener of its own.
                params.negativeListener = null;
                builder.createDialog().show();
            }
            default -> {
                activity.startServiceAndLoad();
            }
        }
    }
}
