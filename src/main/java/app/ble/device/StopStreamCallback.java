/*
 * Receives the result of stopping the EEG stream before a disconnect, then runs
 * physicalDisconnect.
 */
package app.ble.device;

import app.ble.core.BleDevice;
import app.ble.core.ResultCallback;
import app.ble.error.BleError;

import android.util.Log;

public final class StopStreamCallback implements ResultCallback {
    public final BleDeviceManager manager;
    public final BleDevice device;
    public final long token;

    public StopStreamCallback(BleDeviceManager manager, BleDevice device, long token) {
        this.manager = manager;
        this.device = device;
        this.token = token;
    }

    @Override
    public final void onResult(BleError result) {
        // Acts only for the current connection in state 2. A failed stop is only logged and the
        // physical disconnect still proceeds; a success first marks the link not connected.
        if (manager.isCurrentConnection(device, token) && manager.state == 2) {
            if (result != null) {
                Log.w("BleDeviceManager", "Stop EEG stream before disconnect failed: " + (String) result.message);
            } else {
                manager.setConnected(false);
            }
            manager.physicalDisconnect(device, token);
        }
    }
}
