// Stand-in for the headband SDK's scan listener: a headband found, or the scan's error.
package app.ble.scan;

import app.ble.core.BleDevice;
import app.ble.error.BleError;

public interface ScanListener {
    void onDeviceFound(BleDevice device);

    void onError(BleError error);
}
