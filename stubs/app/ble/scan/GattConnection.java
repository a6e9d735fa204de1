// Stand-in for the headband SDK's GATT link; manager is the headband whose link it is.
package app.ble.scan;

import app.ble.core.BleDevice;

public final class GattConnection {
    public final BleDevice manager;

    public GattConnection(BleDevice manager) {
        this.manager = manager;
    }
}
