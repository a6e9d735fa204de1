/*
 * Runnable that performs one of four BleDeviceManager actions chosen by the action code, so that
 * each one can be posted to a handler and run later.
 */
package app.ble.device;

import android.util.Log;

public final class DeviceActionTask implements Runnable {
    public final int action;
    public final BleDeviceManager manager;

    public DeviceActionTask(BleDeviceManager manager, int action) {
        this.action = action;
        this.manager = manager;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                this.manager.stopScan();
                return;
            case 1:
                this.manager.startLaunchAutoScan();
                return;
            // Code 2 ends the launch auto scan. It stops a scan that is still running, clears the
            // active flag and marks auto scan cancelled. The disconnected path in
            // DeviceEventListener reads that flag to skip reconnecting.
            case 2: {
                manager.getClass();
                try {
                    if (manager.scanning.get()) {
                        manager.stopScan();
                        Log.i("BleDeviceManager", "Launch auto scan timeout, stopped scanning");
                    }
                    manager.launchAutoScanActive = false;
                    manager.autoScanCancelled = true;
                } catch (Throwable e) {
                }
                return;
            }
            // Any code other than 0, 1 or 2 cancels a pending connect.
            default:
                this.manager.cancelPendingConnect();
                return;
        }
    }
}
