/*
 * Receives device events for one connection and turns them into BleDeviceManager state changes and
 * dispatcher calls. Each handler first passes the device and token captured at construction to
 * manager.isCurrentConnection, so events from an older connection are dropped. Data events
 * (attention, meditation, brainwave, EEG) go to contactCallback, and a dispatch error is logged.
 * Status events go to callback. onConnectivityChanged drives the connection lifecycle. A connected
 * event starts pairing through PairCallback or ValidatePairCallback and arms a ReconnectTask
 * timeout. A disconnected event resets manager state and then connects a pending device or
 * requests auto connect.
 */
package app.ble.device;

import app.cleardevice.SessionDataDispatcher;
import app.cleardevice.SessionStateDispatcher;
import app.ui.BrainEventAdapter;

import app.ble.core.BleDevice;
import app.ble.core.DeviceInfo;
import app.ble.core.DeviceStatus;
import app.ble.core.EegData;

import app.ble.error.BleError;

import app.eeg.BrainWave;

import android.util.Log;

import com.sun.jna.ptr.PointerByReference;

import tech.brainco.clearsdk.ClearNative;

public final class DeviceEventListener extends BrainEventAdapter {
    public final BleDeviceManager manager;
    public final BleDevice device;
    /**
     * Connection token that goes with device. Both are passed to isCurrentConnection and handed on
     * to every callback and timeout task this listener creates.
     */
    public final long token;

    public DeviceEventListener(BleDeviceManager manager, BleDevice device, long token) {
        super(0);
        this.manager = manager;
        this.device = device;
        this.token = token;
    }

    @Override
    public final void onAttention(float attention) {
        if (manager.isCurrentConnection(device, token)) {
            // Stored on the manager even if there is no data dispatcher.
            manager.attention = attention;
            // Errors from the consumer are caught and logged here, so an exception does not reach
            // whatever delivered this event.
            try {
                SessionDataDispatcher dataDispatcher = manager.contactCallback;
                if (dataDispatcher != null) {
                    dataDispatcher.notifyAttention(attention);
                }
            } catch (Throwable e) {
                Log.w("BleDeviceManager", "dispatch onAttention failed: " + e.getMessage());
            }
        }
    }

    @Override
    public final void onBatteryLevel(int battery) {
        if (manager.isCurrentConnection(device, token)) {
            Log.i("BleDeviceManager", "Battery: " + battery);
            // The cached battery level is sent together with the stored session, and onDeviceInfo
            // sends the session with this cached level, so each notifyChange carries both latest
            // values.
            manager.batteryLevel = battery;
            SessionStateDispatcher callback = manager.callback;
            if (callback != null) {
                callback.notifyChange(manager.session, battery);
            }
        }
    }

    @Override
    public final void onBrainWave(BrainWave brainWave) {
        if (manager.isCurrentConnection(device, token)) {
            try {
                SessionDataDispatcher dataDispatcher = manager.contactCallback;
                if (dataDispatcher != null) {
                    dataDispatcher.notifyBrainwave(brainWave);
                }
            } catch (Throwable e) {
                Log.w("BleDeviceManager", "dispatch onBrainWave failed: " + e.getMessage());
            }
        }
    }

    @Override
    public final void onConnectivityChanged(int connectivity) {
        if (manager.isCurrentConnection(device, token)) {
            Log.i("BleDeviceManager", "Connectivity=" + connectivity);
            // Codes handled: 0 drops to state 0, 1 runs the connected path, 2 enters state 2 and 3
            // runs the disconnected path. Any other code is only logged.
            if (connectivity != 0) {
                // autoConnect starts at 1 and is cleared on the disconnected path when
                // reconnecting must not happen.
                int autoConnect = 1;
                if (connectivity != 1) {
                    if (connectivity != 2) {
                        if (connectivity == 3) {
                            // Disconnected: reset connection state, then connect a pending device or reconnect
                            if (manager.userDisconnected || manager.autoScanCancelled || (!manager.paired && !manager.autoReconnect)) {
                                autoConnect = 0;
                            }
                            // The pending device and its flag are read before they are cleared, so
                            // the connect at the end of this path can still use them.
                            BleDevice pending = manager.pendingDevice;
                            boolean pendingFlag = manager.pendingAutoConnect;
                            manager.pendingDevice = null;
                            manager.pendingAutoConnect = false;
                            manager.cancelConnectTimeout();
                            manager.reconnecting = false;
                            // contact is read before it is reset, so notifyActive(false) below
                            // fires only if contact had been on.
                            boolean contact = manager.contact;
                            manager.contact = false;
                            manager.disconnectRequested = false;
                            device.status = new DeviceStatus();
                            manager.currentDevice = null;
                            manager.connectGeneration += 1L;
                            manager.state = 3;
                            // Contact state 0 is dispatched while paired still holds its value
                            // from this connection.
                            BleDeviceManager.dispatchContactState(manager, 0);
                            // The MAC is remembered only if this connection had reached the
                            // connected path, where paired is set.
                            if (manager.paired) {
                                manager.pairedMac = BleDeviceManager.getDeviceMac(device);
                            }
                            manager.paired = false;
                            manager.autoReconnect = false;
                            if (contact) {
                                SessionStateDispatcher callback = manager.callback;
                                if (callback != null) {
                                    callback.notifyActive(false);
                                }
                            }
                            SessionStateDispatcher callback = manager.callback;
                            if (callback != null) {
                                callback.notifyState(manager.state);
                            }
                            // A pending device takes priority over auto reconnect. If neither
                            // applies, the disconnect task, retries and launch scan request are
                            // reset and the manager stays in state 3.
                            if (pending != null) {
                                manager.connectDevice(pending, pendingFlag);
                                return;
                            }
                            if (autoConnect != 0) {
                                manager.requestAutoConnect();
                                return;
                            }
                            manager.cancelDisconnectTask();
                            manager.retries = 0;
                            manager.launchScanRequested = false;
                            return;
                        }
                    } else {
                        // Code 2 moves to state 2 and cancels the connect timeout only once. A
                        // repeated code 2 while already in state 2 changes nothing.
                        if (manager.state != 2) {
                            manager.state = 2;
                            manager.cancelConnectTimeout();
                            SessionStateDispatcher callback = manager.callback;
                            if (callback != null) {
                                callback.notifyState(manager.state);
                                return;
                            }
                        }
                    }
                } else {
                    // Connected: stop scanning, arm the connect timeout and start pairing
                    int state = manager.state;
                    // A connected event is dropped while a disconnect is pending, so the
                    // disconnect is not undone.
                    if (state == 2) {
                        Log.i("BleDeviceManager", "Ignore connected callback while disconnect is pending");
                        return;
                    }
                    // A repeated connected event in state 1 is ignored, which keeps the pairing
                    // steps below from running twice.
                    if (state != 1) {
                        manager.state = 1;
                        // paired is set here. The disconnected path uses it to remember the MAC
                        // and to decide whether to reconnect.
                        manager.paired = true;
                        if (manager.scanning.get()) {
                            manager.stopScan();
                        }
                        manager.launchAutoScanActive = false;
                        manager.autoScanCancelled = false;
                        // A pending auto scan task is removed from the handler, so it cannot run
                        // once the link is up.
                        DeviceActionTask autoScanTask = manager.autoScanTask;
                        if (autoScanTask != null) {
                            manager.handler.removeCallbacks(autoScanTask);
                            manager.autoScanTask = null;
                        }
                        manager.cancelDisconnectTask();
                        manager.retries = 0;
                        manager.launchScanRequested = false;
                        SessionStateDispatcher callback = manager.callback;
                        if (callback != null) {
                            callback.notifyState(manager.state);
                        }
                        // The previous timeout is cancelled before a new one is armed, so only one
                        // is pending at a time. The ReconnectTask built from (device, token) runs
                        // in connect-timeout mode after 25 seconds, unless PairCallback cancels it
                        // once the EEG stream starts.
                        manager.cancelConnectTimeout();
                        ReconnectTask connectTimeoutTask = manager.connectTimeout = new ReconnectTask(manager, device, token);
                        manager.handler.postDelayed(connectTimeoutTask, 25000L);
                        // Checked again because notifyState above may have changed the connection
                        // or the state.
                        if (!manager.isCurrentConnection(device, token) || manager.state != 1) {
                            Log.w("BleDeviceManager", "No current device to pair");
                            return;
                        }
                        // reconnecting is the pairing-in-progress guard. It is released by the
                        // pair and validate callbacks, or by the failure branches below.
                        if (manager.reconnecting) {
                            Log.i("BleDeviceManager", "Pairing already in progress");
                            return;
                        }
                        manager.reconnecting = true;
                        try {
                            // A device in pairing mode gets the pair command, and its result goes
                            // to PairCallback type 0. The same message id is passed to the pack
                            // call and to sendCommand along with the registered callback.
                            if (device.isInPairingMode()) {
                                Log.i("BleDeviceManager", "Device in pairing mode, invoking pair()");
                                PairCallback pairCallback = new PairCallback(manager, device, token, 0);
                                if (device.registerCallback(pairCallback)) {
                                    int cl_gen_msg_id = ClearNative.cl_gen_msg_id();
                                    PointerByReference reference = new PointerByReference();
                                    device.sendCommand(reference, ClearNative.sys_config_pair_pack(reference, device.getHandle(), cl_gen_msg_id), cl_gen_msg_id, pairCallback);
                                    return;
                                }
                            } else {
                                // A device in neither mode releases the guard and is kept
                                // connected through keepConnection with a user message, and
                                // pairing stops.
                                if (!device.isInNormalMode()) {
                                    manager.reconnecting = false;
                                    Log.w("BleDeviceManager", "Unknown device mode for pairing");
                                    manager.keepConnection("无法识别设备当前模式，请重新扫描后再试");
                                    return;
                                }
                                Log.i("BleDeviceManager", "Device in normal mode, validating pair info");
                                String storedMac = AppUpdateUtils.getLastMac(manager.context);
                                String deviceMac = BleDeviceManager.getDeviceMac(device);
                                // isFirstAttempt is true when no MAC is stored or the stored MAC
                                // differs from this device's, for example null or another device's
                                // MAC. ValidatePairCallback then treats a failure as the device
                                // not being in pairing mode.
                                boolean isFirstAttempt = storedMac == null || !storedMac.equals(deviceMac);
                                ValidatePairCallback validateCallback = new ValidatePairCallback(manager, device, token, isFirstAttempt);
                                if (device.registerCallback(validateCallback)) {
                                    int cl_gen_msg_id = ClearNative.cl_gen_msg_id();
                                    PointerByReference reference = new PointerByReference();
                                    device.sendCommand(reference, ClearNative.sys_config_validate_pair_info_pack(reference, device.getHandle(), cl_gen_msg_id), cl_gen_msg_id, validateCallback);
                                    return;
                                }
                            }
                        } catch (Throwable e) {
                            Log.e("BleDeviceManager", "pairDevice error", e);
                            if (manager.isCurrentConnection(device, token)) {
                                manager.reconnecting = false;
                                manager.keepConnection("设备配对异常: " + e.getMessage());
                            }
                        }
                    }
                }
            } else {
                // Code 0 sets state 0 unless a disconnect is pending (state 2) or the state is
                // already 0, so the listener is notified only on a real change.
                int state = manager.state;
                if (state != 2 && state != 0) {
                    manager.state = 0;
                    SessionStateDispatcher callback = manager.callback;
                    if (callback != null) {
                        callback.notifyState(0);
                    }
                }
            }
        }
    }

    @Override
    public final void onContactStateChanged(int contactState) {
        // Contact changes go to dispatchContactState, the same helper the disconnected path calls
        // with 0.
        if (!manager.isCurrentConnection(device, token)) {
            return;
        }
        Log.i("BleDeviceManager", "ContactState=" + contactState);
        BleDeviceManager.dispatchContactState(manager, contactState);
    }

    @Override
    public final void onDeviceInfo(DeviceInfo deviceInfo) {
        if (manager.isCurrentConnection(device, token)) {
            Log.i("BleDeviceManager", "DeviceInfo ready: " + deviceInfo);
            // The stored session is reused by onBatteryLevel when it reports a new level.
            manager.session = deviceInfo;
            SessionStateDispatcher callback = manager.callback;
            if (callback != null) {
                callback.notifyChange(deviceInfo, manager.batteryLevel);
            }
        }
    }

    @Override
    public final void onEegData(EegData eegData) {
        if (manager.isCurrentConnection(device, token)) {
            try {
                SessionDataDispatcher dataDispatcher = manager.contactCallback;
                if (dataDispatcher != null) {
                    dataDispatcher.notifyEeg(eegData);
                }
            } catch (Throwable e) {
                Log.w("BleDeviceManager", "dispatch onEEGData failed: " + e.getMessage());
            }
        }
    }

    @Override
    public final void onDeviceError(BleError result) {
        // The message is read before the current-connection check, so result must be non-null even
        // for stale events.
        String errorMessage = (String) result.message;
        if (manager.isCurrentConnection(device, token)) {
            Log.e("BleDeviceManager", "Device error: " + errorMessage);
            SessionStateDispatcher callback = manager.callback;
            if (callback != null) {
                callback.notifyMessage("设备错误: " + errorMessage);
            }
        }
    }

    @Override
    public final void onMeditation(float meditation) {
        if (manager.isCurrentConnection(device, token)) {
            // Stored on the manager even if there is no data dispatcher.
            manager.meditation = meditation;
            try {
                SessionDataDispatcher dataDispatcher = manager.contactCallback;
                if (dataDispatcher != null) {
                    dataDispatcher.notifyMeditation(meditation);
                }
            } catch (Throwable e) {
                Log.w("BleDeviceManager", "dispatch onMeditation failed: " + e.getMessage());
            }
        }
    }
}
