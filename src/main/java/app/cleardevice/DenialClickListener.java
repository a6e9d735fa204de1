/*
 * Dialog button handler whose kind picks the action: kinds 0 and 1 report a denial error on a
 * ClearDeviceComponent with the payload string as the message, and any other kind clears a
 * MainActivity's dialog field and runs the payload Runnable.
 */
package app.cleardevice;

import android.content.DialogInterface;

import com.calrovo.treeofmind.MainActivity;

/** Handles dialog buttons that report a permission denial or run a close action. */
public final class DenialClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public final Object owner;

    public final Object payload;

    public DenialClickListener(int kind, Object owner, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0 -> ((ClearDeviceComponent) owner).reportError("PERMISSION_DENIED", (String) payload);
            case 1 ->
                    ((ClearDeviceComponent) owner).reportError("PERMISSION_PERMANENTLY_DENIED", (String) payload);
            default -> {
                MainActivity activity = (MainActivity) owner;
                Runnable action = (Runnable) payload;
                // The dialog field is cleared before the action runs, so the action sees no dialog
                // held.
                activity.dialog = null;
                action.run();
            }
        }
    }
}
