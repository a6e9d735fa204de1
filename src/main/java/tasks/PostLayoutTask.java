/*
 * Runnable whose kind decides how target is read: kind 11 treats it as a ClearDeviceComponent, and
 * any other kind as a DeviceEventHandler.
 */
package tasks;

import app.cleardevice.ClearDeviceComponent;
import app.ui.DeviceEventHandler;

/** Kind 11 refreshes the device picker; kind 12 closes it once the headband's data is ready. */
public final class PostLayoutTask implements Runnable {
    public final int kind;
    public final Object target;

    public PostLayoutTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 11 -> ((ClearDeviceComponent) target).updateDialog();
            default -> {
                ClearDeviceComponent component = ((DeviceEventHandler) target).activity.deviceComponent;
                // The dialog is dismissed only while it is showing, and the reference is then
                // cleared so later code finds no picker.
                if (component != null && component.dialog != null && component.dialog.isShowing()) {
                    component.dialog.dismiss();
                    component.dialog = null;
                }
            }
        }
    }
}
