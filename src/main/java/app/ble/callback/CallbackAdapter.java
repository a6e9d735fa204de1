/*
 * Scan listener for BleDeviceManager. Each found device is added to the manager's list unless an
 * equal one is already listed, and the sorted list is then pushed to the callback. When an auto
 * scan is pending and the device's MAC equals the paired MAC, the scan stops and a ReconnectTask
 * is posted after a delay. A scan error stops the scan and passes its message on.
 */
package app.ble.callback;

import app.ble.core.BleDevice;
import app.ble.device.BleDeviceManager;
import app.ble.device.ReconnectTask;
import app.ble.error.BleError;
import app.ble.scan.ScanListener;
import app.cleardevice.SessionStateDispatcher;

/** Kind 29: BleDeviceManager's scan listener. */
public final class CallbackAdapter implements ScanListener {
    public final int kind;
    public final Object target;

    public CallbackAdapter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onDeviceFound(BleDevice device) {
        BleDeviceManager manager = (BleDeviceManager) target;
        boolean known = false;
        for (Object listed : manager.devices) {
            known |= BleDeviceManager.isSameDevice((BleDevice) listed, device);
        }
        // Only a new device triggers a list update; the paired-MAC check below runs for every
        // report, new or already known.
        if (!known) {
            manager.devices.add(device);
            SessionStateDispatcher callback = manager.callback;
            if (callback != null) {
                callback.notifyDeviceList(manager.getSortedDevices());
            }
        }
        String mac = BleDeviceManager.getDeviceMac(device);
        if (manager.autoScanPending.get() && mac != null && mac.equals(manager.pairedMac)) {
            // The scan ends before the reconnect is queued, so no further reports arrive while the
            // task waits.
            manager.stopScan();
            // Each retry waits a second longer, up to ten seconds.
            long delay = Math.min(1000L * (manager.retries + 1), 10000L);
            // Example: retries 2 gives min(3000, 10000) = 3000 ms. The task is stored on the
            // manager before it is posted.
            manager.disconnectTask = new ReconnectTask(manager, delay, device);
            manager.handler.postDelayed(manager.disconnectTask, delay);
        }
    }

    @Override
    public void onError(BleError error) {
        BleDeviceManager manager = (BleDeviceManager) target;
        // The scan stops even when no callback is set to hear about the error.
        manager.stopScan();
        SessionStateDispatcher callback = manager.callback;
        if (callback != null) {
            callback.notifyMessage((String) error.message);
        }
    }
}
