/*
 * Handles the result of one of two device commands, chosen by callbackType: type 0 is the pair
 * command and any other value is the start of the EEG stream. Both cases act only while the
 * connection is current and in state 1, so results that arrive after a disconnect or a newer
 * connection are ignored.
 */
package app.ble.device;

import app.ble.core.BleDevice;
import app.ble.core.ResultCallback;
import app.ble.error.BleError;

import android.util.Log;

public final class PairCallback implements ResultCallback {
    public final int callbackType;
    public final BleDeviceManager manager;
    public final BleDevice device;
    public final long token;

    public PairCallback(BleDeviceManager manager, BleDevice device, long token, int callbackType) {
        this.callbackType = callbackType;
        this.manager = manager;
        this.device = device;
        this.token = token;
    }

    @Override
    public final void onResult(BleError result) {
        switch (callbackType) {
            case 0: {
                // Result of the pair command
                if (manager.isCurrentConnection(device, token) && manager.state == 1) {
                    // The pairing guard is released whether the pairing succeeded or failed.
                    manager.reconnecting = false;
                    if (result == null) {
                        // Saving the MAC is best effort: if it throws, the streams are still
                        // started below.
                        try {
                            AppUpdateUtils.saveLastMac(manager.context, BleDeviceManager.getDeviceMac(device));
                            manager.pairedMac = BleDeviceManager.getDeviceMac(device);
                        } catch (Throwable e) {
                        }
                        BleDeviceManager.startStreamsAfterPair(manager, token, device);
                    } else {
                        String errorMessage = (String) result.message;
                        Log.w("BleDeviceManager", "Pair failed: " + errorMessage);
                        manager.keepConnection("设备配对失败: " + errorMessage);
                    }
                }
                return;
            }
            default: {
                // Result of the start EEG stream command
                if (manager.isCurrentConnection(device, token) && manager.state == 1) {
                    // A stream failure marks the link not connected before calling failConnection.
                    // On success the connect timeout is cancelled first, so it cannot fire, and
                    // then the link is marked connected.
                    if (result != null) {
                        String errorMessage = (String) result.message;
                        Log.e("BleDeviceManager", "Start EEG stream failed: code=" + result.code + ", msg=" + errorMessage);
                        manager.setConnected(false);
                        manager.failConnection("脑电数据流启动失败: " + errorMessage);
                    } else {
                        manager.cancelConnectTimeout();
                        manager.setConnected(true);
                    }
                }
                return;
            }
        }
    }
}
