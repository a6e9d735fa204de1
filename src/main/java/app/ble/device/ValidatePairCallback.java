/*
 * Handles the device's answer to the validate-pair-info command sent for a device in normal mode.
 * It acts only while the connection is current and in state 1. On success it saves the MAC and
 * starts the streams, as PairCallback does. On failure it either clears the pairing and
 * disconnects, or keeps the connection with an error message.
 */
package app.ble.device;

import app.ble.core.BleDevice;
import app.ble.core.ResultCallback;
import app.ble.error.BleError;

import android.content.Context;
import android.util.Log;

import app.cleardevice.SessionStateDispatcher;

public final class ValidatePairCallback implements ResultCallback {
    public final BleDeviceManager manager;
    public final BleDevice device;
    public final long token;
    /**
     * Set by DeviceEventListener: true when no MAC was stored or the stored MAC differed from this
     * device's.
     */
    public final  boolean isFirstAttempt;

    public ValidatePairCallback(BleDeviceManager manager, BleDevice device, long token, boolean isFirstAttempt) {
        this.manager = manager;
        this.device = device;
        this.token = token;
        this.isFirstAttempt = isFirstAttempt;
    }

    @Override
    public final void onResult(BleError result) {
        Context context = manager.context;
        if (manager.isCurrentConnection(device, token) && manager.state == 1) {
            manager.reconnecting = false;
            if (result == null) {
                try {
                    AppUpdateUtils.saveLastMac(context, BleDeviceManager.getDeviceMac(device));
                    manager.pairedMac = BleDeviceManager.getDeviceMac(device);
                } catch (Throwable e) {
                }
                BleDeviceManager.startStreamsAfterPair(manager, token, device);
            } else {
                String message = (String) result.message;
                int code = result.code;
                Log.w("BleDeviceManager", "Validate pair info failed: code=" + code + ", " + message);
                // Code 4 means the device rejected the stored pairing. The last_mac preference and
                // pairedMac are both cleared so the device is no longer treated as paired.
                if (code == 4) {
                    Log.i("BleDeviceManager", "Pair info invalidated (code=4), clearing local record");
                    // Without a context the preference is left alone, but the manager state below
                    // is still reset.
                    if (context != null) {
                        try {
                            AppUpdateUtils.getPreferences(context).edit().remove("last_mac").apply();
                        } catch (Throwable e) {
                        }
                    }
                    try {
                        manager.pairedMac = null;
                        // userDisconnected is set before disconnect so the disconnected handler in
                        // DeviceEventListener skips auto reconnect. pendingDevice is cleared so
                        // nothing connects afterwards.
                        manager.userDisconnected = true;
                        manager.cancelConnectTimeout();
                        manager.cancelDisconnectTask();
                        manager.retries = 0;
                        manager.launchScanRequested = false;
                        manager.pendingDevice = null;
                        manager.disconnect();
                    } catch (Throwable e) {
                    }
                    SessionStateDispatcher callback = manager.callback;
                    if (callback != null) {
                        callback.notifyMessage("设备配对信息已失效，请长按电源键3秒重新进入配对模式后再连接。");
                    }
                } else if (isFirstAttempt) {
                    Log.i("BleDeviceManager", "First pairing attempt failed - device not in pairing mode");
                    try {
                        manager.userDisconnected = true;
                        manager.cancelConnectTimeout();
                        manager.cancelDisconnectTask();
                        manager.retries = 0;
                        manager.launchScanRequested = false;
                        manager.pendingDevice = null;
                        manager.disconnect();
                    } catch (Throwable e) {
                    }
                    SessionStateDispatcher callback = manager.callback;
                    if (callback != null) {
                        callback.notifyMessage("设备未处于配对模式。请长按设备电源键3秒进入配对模式后重新连接。");
                    }
                } else {
                    // A failure with any other code on a known device keeps the connection and
                    // reports the error text.
                    manager.keepConnection("设备验证失败: " + message);
                }
            }
        }
    }
}
