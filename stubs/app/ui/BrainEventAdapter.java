// Stand-in for the headband SDK's event listener; every callback does nothing unless overridden.
package app.ui;

import app.ble.core.DeviceInfo;
import app.ble.core.EegData;
import app.ble.error.BleError;
import app.eeg.BrainWave;

public class BrainEventAdapter {
    public final int kind;

    public BrainEventAdapter(int kind) {
        this.kind = kind;
    }

    public void onAttention(float attention) {
    }

    public void onBatteryLevel(int battery) {
    }

    public void onBrainWave(BrainWave brainWave) {
    }

    public void onConnectivityChanged(int connectivity) {
    }

    public void onContactStateChanged(int contactState) {
    }

    public void onDeviceInfo(DeviceInfo deviceInfo) {
    }

    public void onEegData(EegData eegData) {
    }

    public void onDeviceError(BleError error) {
    }

    public void onMeditation(float meditation) {
    }
}
