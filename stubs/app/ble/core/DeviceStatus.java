// Stand-in for the headband SDK's link status.
package app.ble.core;

public final class DeviceStatus {
    public int connectionState = 3;
    public int rssi;
}
