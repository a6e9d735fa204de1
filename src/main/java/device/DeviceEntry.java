/*
 * Immutable pair of a headband's MAC and its display name.
 */
package device;

/** A headband as the device list shows it. */
public final class DeviceEntry {
    public final String mac;
    public final String name;

    public DeviceEntry(String mac, String name) {
        this.mac = mac;
        this.name = name;
    }
}
