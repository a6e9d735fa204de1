/*
 * Immutable session snapshot: the listed device, a connectivity code, the stream flag, the BLE
 * details, the battery level and the contact state.
 */
package device;

/** A snapshot of the current headband session. A battery level of -1 (unknown) is held as null. */
public final class DeviceInfo {
    public final DeviceEntry device;
    public final int connectivity;
    public final boolean streamsActive;
    public final app.ble.core.DeviceInfo details;
    public final Integer batteryLevel;
    public final Integer contactState;

    public DeviceInfo(DeviceEntry device, int connectivity, boolean streamsActive,
                      app.ble.core.DeviceInfo details, int batteryLevel, Integer contactState) {
        this.device = device;
        this.connectivity = connectivity;
        this.streamsActive = streamsActive;
        this.details = details;
        // Any negative level becomes null, not just -1; for example 57 stays 57 and -5 becomes
        // null.
        this.batteryLevel = batteryLevel < 0 ? null : batteryLevel;
        this.contactState = contactState;
    }
}
