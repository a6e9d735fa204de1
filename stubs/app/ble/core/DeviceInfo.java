// Stand-in for the headband SDK's device details.
package app.ble.core;

public final class DeviceInfo {
    public final String firmwareRevision;
    public final String modelNumber;

    public DeviceInfo(String firmwareRevision, String modelNumber) {
        this.firmwareRevision = firmwareRevision;
        this.modelNumber = modelNumber;
    }

    @Override
    public String toString() {
        return modelNumber + " " + firmwareRevision;
    }
}
