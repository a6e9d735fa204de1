/*
 * Stops a scan that is still running when this task fires, but only if scanGeneration still equals
 * the value captured when it was scheduled. A timeout left over from an older scan therefore never
 * stops a newer one.
 */
package app.ble.device;

import android.util.Log;

public final class ScanTimeoutTask implements Runnable {
    public final BleDeviceManager manager;
    public final long expectedToken;

    public ScanTimeoutTask(BleDeviceManager manager, long expectedToken) {
        this.manager = manager;
        this.expectedToken = expectedToken;
    }

    @Override
    public final void run() {
        if (expectedToken == manager.scanGeneration && manager.scanning.get()) {
            Log.w("BleDeviceManager", "Scan safety timeout reached, forcing stop");
            manager.stopScan();
        }
    }
}
