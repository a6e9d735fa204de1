/*
 * Forwards the device picker's events to ClearDeviceComponent. Selecting a device connects to it,
 * disconnect cancels a pending connect, rescan restarts the component, and the action runs the
 * dialog config's runnable.
 */
package callbacks;

import app.ble.core.BleDevice;
import app.cleardevice.ClearDeviceComponent;

/** Kind 27: the device picker's events for ClearDeviceComponent. */
public final class DialogCallback {
    public final int kind;
    public final Object target;

    public DialogCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public void onDeviceSelected(BleDevice device) {
        ((ClearDeviceComponent) target).sdk.connect(device, false);
    }

    public void onDisconnect() {
        ((ClearDeviceComponent) target).sdk.cancelPendingConnect();
    }

    public void onRescan() {
        ClearDeviceComponent component = (ClearDeviceComponent) target;
        // State 2 and needsRefresh are set before start(), so start sees both.
        component.state = 2;
        component.needsRefresh = true;
        component.start();
    }

    public void onAction() {
        // Read at each call, so a replaced action takes effect; null does nothing.
        Runnable action = ((ClearDeviceComponent) target).dialogConfig.action;
        if (action != null) {
            action.run();
        }
    }
}
