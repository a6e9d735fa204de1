/*
 * Runs one BLE headset session on the main-looper handler: it scans (with a throttle and a 60 s
 * timeout), connects to one BleDevice at a time, switches devices by queuing the next one while
 * the current one is torn down, and disconnects by first sending a command over the link and then
 * closing GATT. Every state change is pushed to the SessionStateDispatcher in callback, and
 * contact values also go to contactCallback. connectGeneration and scanGeneration are raised on
 * each new attempt, and listeners and tasks are built with the value current at that moment, so
 * isCurrentConnection can reject work from an earlier attempt. Several entry points re-post
 * themselves to the main looper when called from another thread.
 */
package app.ble.device;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

import app.ble.callback.CallbackAdapter;
import app.ble.error.BleError;
import app.ble.core.BleDevice;
import app.ble.scan.BleScanManager;
import app.ble.core.DeviceInfo;
import app.ble.scan.DisconnectCallback;
import app.ble.scan.EmptyCallback;
import app.ble.scan.GattConnection;
import app.cleardevice.SessionDataDispatcher;
import app.cleardevice.SessionStateDispatcher;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.sun.jna.ptr.PointerByReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import no.nordicsemi.android.ble.Request;

import tech.brainco.clearsdk.ClearNative;

public final class BleDeviceManager {
    public final Context context;
    public final DefaultConfigs scanner = new DefaultConfigs();
    /**
     * Main-looper handler that runs every timeout and every re-posted call; removeCallbacks only
     * works if the same handler posted the task.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This manager's own scan flag, separate from the shared static BleScanManager.scanning;
     * getAndSet is used so notifyScanning fires once per transition.
     */
    public final AtomicBoolean scanning = new AtomicBoolean(false);
    /**
     * Raw scan results, cleared at each startScan; getSortedDevices works on a copy.
     */
    public final ArrayList devices = new ArrayList<>();
    public SessionStateDispatcher callback;
    public SessionDataDispatcher contactCallback;
    public String initError;
    public boolean initialized;
    /**
     * -1 until the first connect; connectDevice sets 0, disconnect sets 2, and the failed-connect
     * path sets 3. connect, getSortedDevices and startLaunchAutoScan treat 0, 1 and 2 as an active
     * session.
     */
    public int state = -1;
    public boolean reconnecting;
    /**
     * Changed only through setConnected; disconnect reads it to choose between sending command 4
     * first and tearing the link down directly.
     */
    public boolean contact;
    public int batteryLevel = -1;
    public DeviceInfo session;
    /**
     * connectDevice resets these per-session values to 0 and -1.0F.
     */
    public volatile Integer contactState = 0;
    public volatile float attention = -1.0F;
    public volatile float meditation = -1.0F;
    /**
     * Holds the autoConnect argument of the latest startScan; stopScan and the throttle clear it.
     */
    public final AtomicBoolean autoScanPending = new AtomicBoolean(false);
    public String pairedMac = null;
    public int retries = 0;
    public boolean launchScanRequested = false;
    public ReconnectTask disconnectTask = null;
    public DeviceActionTask autoScanTask = null;
    public ScanTimeoutTask scanTimeout = null;
    public ReconnectTask connectTimeout = null;
    /**
     * Raised by both startScan and stopScan; each ScanTimeoutTask is built with the value current
     * when it was posted.
     */
    public long scanGeneration = 0L;
    /**
     * Raised in connectDevice and again when a failed connect drops the device, so listeners built
     * with an older value fail isCurrentConnection.
     */
    public volatile long connectGeneration = 0L;
    /**
     * Device queued by connect while another session is being torn down; connectDevice and
     * cancelPendingConnect clear it.
     */
    public BleDevice pendingDevice = null;
    public boolean pendingAutoConnect = false;
    /**
     * When true, requestAutoConnect and startLaunchAutoScan do nothing; connect sets it before
     * switching devices, and connectDevice clears it.
     */
    public boolean userDisconnected = false;
    public boolean autoReconnect = false;
    public boolean paired = false;
    /**
     * Lets physicalDisconnect act at most once per attempt; disconnect and connectDevice reset it.
     */
    public boolean disconnectRequested = false;
    /**
     * Start timestamps in milliseconds for the scan throttle, read and written only inside
     * synchronized (this).
     */
    public final ArrayList scanStartTimes = new ArrayList<>();
    public boolean launchAutoScanActive = false;
    public boolean autoScanCancelled = false;
    public boolean released;
    public volatile BleDevice currentDevice;

    /**
     * Keeps the application context rather than the caller's, so a short-lived context is not
     * retained; connect and AppUpdateUtils.getLastMac use it later.
     */
    public BleDeviceManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Acts only if the device and generation still match and state is 1, so a late call for a
     * replaced or reset session is dropped. It registers a PairCallback and sends a
     * sys_config_pack command with code 3; if registerCallback returns false, nothing is sent. Any
     * throwable clears contact and reports through failConnection, which keeps the link open.
     */
    public static void startStreamsAfterPair(BleDeviceManager bleDeviceManager, long generation, BleDevice bleDevice) {
        if (!bleDeviceManager.isCurrentConnection(bleDevice, generation) || bleDeviceManager.state != 1) {
            Log.w("BleDeviceManager", "Skip starting EEG stream because device is not connected");
            return;
        }
        try {
            Log.i("BleDeviceManager", "Starting EEG stream after pairing");
            PairCallback pairCallback = new PairCallback(bleDeviceManager, bleDevice, generation, 1);
            if (bleDevice.registerCallback(pairCallback)) {
                // One fresh message id is packed into the command and also passed to sendCommand
                // together with the callback.
                int cl_gen_msg_id = ClearNative.cl_gen_msg_id();
                PointerByReference pointerByReference = new PointerByReference();
                bleDevice.sendCommand(pointerByReference, ClearNative.sys_config_pack(pointerByReference, 3, cl_gen_msg_id), cl_gen_msg_id, pairCallback);
            }
        } catch (Throwable e) {
            Log.e("BleDeviceManager", "Start streams after pair failed", e);
            bleDeviceManager.setConnected(false);
            bleDeviceManager.failConnection("脑电数据流启动异常: " + e.getMessage());
        }
    }

    /**
     * The value is stored before any listener runs, so readers of contactState see it inside the
     * callbacks. Only the data-dispatcher call is guarded; an exception from notifyMode propagates
     * to the caller.
     */
    public static void dispatchContactState(BleDeviceManager bleDeviceManager, int value) {
        bleDeviceManager.contactState = value;
        SessionStateDispatcher sessionStateDispatcher = bleDeviceManager.callback;
        if (sessionStateDispatcher != null) {
            sessionStateDispatcher.notifyMode(value);
        }
        try {
            SessionDataDispatcher sessionDataDispatcher = bleDeviceManager.contactCallback;
            if (sessionDataDispatcher != null) {
                sessionDataDispatcher.notifyContactState(value);
            }
        } catch (Throwable e) {
            Log.w("BleDeviceManager", "dispatch onContactStateChange failed: " + e.getMessage());
        }
    }

    /**
     * Returns null for a null device, a missing BluetoothDevice, a null or empty address, or any
     * exception, so callers only need a null check. Example: bluetoothDevice null gives "", and ""
     * gives null.
     */
    public static String getDeviceMac(BleDevice bleDevice) {
        if (bleDevice == null) {
            return null;
        }
        try {
            BluetoothDevice bluetoothDevice = bleDevice.bluetoothDevice;
            String address = bluetoothDevice == null ? "" : bluetoothDevice.getAddress();
            if (address == null || address.isEmpty()) {
                return null;
            }
            return address;
        } catch (Throwable e) {
            Log.w("BleDeviceManager", "getDeviceMac failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Same object counts as the same device; otherwise both MACs must be non-null and equal, so
     * two distinct objects without addresses never match.
     */
    public static boolean isSameDevice(BleDevice bleDevice, BleDevice other) {
        if (bleDevice == null || other == null) {
            return false;
        }
        if (bleDevice == other) {
            return true;
        }
        String deviceMac = getDeviceMac(bleDevice);
        String otherMac = getDeviceMac(other);
        return deviceMac != null && otherMac != null && deviceMac.equals(otherMac);
    }

    /**
     * Does nothing without a device or when state is already 2 or 3, so repeated calls are
     * harmless. Device, generation and contact are read before state changes, so the teardown
     * stays tied to this attempt even if connectDevice later replaces currentDevice.
     */
    public final void disconnect() {
        try {
            BleDevice bleDevice = this.currentDevice;
            if (bleDevice != null) {
                int currentState = this.state;
                if (currentState != 3 && currentState != 2) {
                    BleDevice device = this.currentDevice;
                    long generation = this.connectGeneration;
                    boolean connected = this.contact;
                    cancelConnectTimeout();
                    cancelDisconnectTask();
                    this.retries = 0;
                    this.launchScanRequested = false;
                    this.disconnectRequested = false;
                    this.state = 2;
                    this.reconnecting = false;
                    SessionStateDispatcher sessionStateDispatcher = this.callback;
                    if (sessionStateDispatcher != null) {
                        sessionStateDispatcher.notifyState(2);
                    }
                    // Without contact, no command is sent and the link is closed at once.
                    if (!connected) {
                        physicalDisconnect(device, generation);
                        return;
                    }
                    // With contact, command code 4 goes out with a StopStreamCallback; this path
                    // makes no physicalDisconnect call, so what follows is left to that callback.
                    StopStreamCallback stopStreamCallback = new StopStreamCallback(this, device, generation);
                    if (device.registerCallback(stopStreamCallback)) {
                        int cl_gen_msg_id = ClearNative.cl_gen_msg_id();
                        PointerByReference pointerByReference = new PointerByReference();
                        device.sendCommand(pointerByReference, ClearNative.sys_config_pack(pointerByReference, 4, cl_gen_msg_id), cl_gen_msg_id, stopStreamCallback);
                    }
                }
            }
        } catch (Throwable e) {
            Log.e("BleDeviceManager", "Disconnect failed", e);
            SessionStateDispatcher sessionStateDispatcher = this.callback;
            if (sessionStateDispatcher != null) {
                sessionStateDispatcher.notifyMessage("断开失败: " + e.getMessage());
            }
            // On any failure the link is still torn down, using whatever device and generation are
            // current at that point.
            BleDevice device = this.currentDevice;
            if (device != null) {
                physicalDisconnect(device, this.connectGeneration);
            }
        }
    }

    /**
     * Null-safe and repeatable; it unschedules the task and forgets it.
     */
    public final void cancelDisconnectTask() {
        ReconnectTask reconnectTask = this.disconnectTask;
        if (reconnectTask != null) {
            this.handler.removeCallbacks(reconnectTask);
            this.disconnectTask = null;
        }
    }

    /**
     * Same pattern as cancelDisconnectTask, for the connect timeout.
     */
    public final void cancelConnectTimeout() {
        ReconnectTask reconnectTask = this.connectTimeout;
        if (reconnectTask != null) {
            this.handler.removeCallbacks(reconnectTask);
            this.connectTimeout = null;
        }
    }

    /**
     * A repeat request for the active device in state 0 or 1 is ignored, apart from stopping a
     * running scan. If a different session is active (state not 3 or -1), the new device is queued
     * in pendingDevice and the current one is disconnected; if state is already 2, the new request
     * only replaces the queued one. Example: A in state 1, connect(B, true) queues B, sets
     * userDisconnected and calls disconnect, so state becomes 2; a later connect(C) just replaces
     * B with C. Otherwise connectDevice runs directly.
     */
    public final void connect(BleDevice bleDevice, boolean autoConnect) {
        try {
            if (bleDevice == null) {
                Log.w("BleDeviceManager", "connect: device is null");
                return;
            }
            BleDevice activeDevice = this.currentDevice;
            if (activeDevice != null && isSameDevice(activeDevice, bleDevice)) {
                int currentState = this.state;
                if (currentState == 0 || currentState == 1) {
                    Log.i("BleDeviceManager", "Ignore duplicate connect for active device");
                    if (this.scanning.get()) {
                        stopScan();
                        return;
                    }
                    return;
                }
            }
            BleDevice previousDevice = this.currentDevice;
            if (previousDevice != null) {
                int currentState = this.state;
                if (currentState != 3 && currentState != -1) {
                    this.pendingDevice = bleDevice;
                    this.pendingAutoConnect = autoConnect;
                    if (currentState != 2) {
                        Log.i("BleDeviceManager", "Disconnect current device before switching");
                        // Marked as a user disconnect so the teardown of the old device does not
                        // trigger requestAutoConnect.
                        this.userDisconnected = true;
                        disconnect();
                        return;
                    }
                    return;
                }
            }
            connectDevice(bleDevice, autoConnect);
        } catch (Throwable e) {
            Log.e("BleDeviceManager", "Connect failed", e);
            SessionStateDispatcher sessionStateDispatcher = this.callback;
            if (sessionStateDispatcher != null) {
                sessionStateDispatcher.notifyMessage("连接失败: " + e.getMessage());
            }
        }
    }

    /**
     * Re-posts itself as DeviceActionTask code 3 off the main thread. It drops the queued device,
     * blocks auto reconnect, and then stops scanning and disconnects.
     */
    public final void cancelPendingConnect() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            this.handler.post(new DeviceActionTask(this, 3));
            return;
        }
        this.pendingDevice = null;
        this.pendingAutoConnect = false;
        this.userDisconnected = true;
        stopScan();
        disconnect();
    }

    /**
     * Works on a copy, so the caller can hold the result while scanning continues. The active
     * device (state 0, 1 or 2) is appended if no entry matches its MAC, and the list is sorted
     * with SortComparator only in that branch; otherwise it stays in scan order. Any exception
     * returns the copy as built so far.
     */
    public final ArrayList getSortedDevices() {
        ArrayList arrayList = new ArrayList(this.devices);
        try {
            if (this.currentDevice != null) {
                int currentState = this.state;
                if (currentState == 1 || currentState == 0 || currentState == 2) {
                    boolean found = false;
                    try {
                        int size = arrayList.size();
                        for (int index = 0; index < size; index++) {
                            if (isSameDevice((BleDevice) arrayList.get(index), this.currentDevice)) {
                                found = true;
                                break;
                            }
                        }
                    } catch (Throwable ignored) {
                        // the active device is added below if it was not found
                    }
                    if (!found) {
                        arrayList.add(this.currentDevice);
                    }
                    Collections.sort(arrayList, new SortComparator(0, this));
                }
            }
        } catch (Throwable ignored) {
            // fall back to the list collected so far
        }
        return arrayList;
    }

    /**
     * Compares the object by reference, not by MAC, and also the generation, so a new connect to
     * the same object still invalidates older callbacks.
     */
    public final boolean isCurrentConnection(BleDevice bleDevice, long generation) {
        return this.currentDevice == bleDevice && this.connectGeneration == generation;
    }

    /**
     * Skipped for a stale device or generation, and skipped on repeat calls through
     * disconnectRequested. If the device's own connectionState is already 2 or 3, nothing more is
     * done. Otherwise it is set to 2 and, when a GattConnection exists, a Request(3) is enqueued
     * on its manager with a DisconnectCallback on success; without GATT the device is closed
     * directly.
     */
    public final void physicalDisconnect(final BleDevice bleDevice, final long generation) {
        if (isCurrentConnection(bleDevice, generation) && !this.disconnectRequested) {
            this.disconnectRequested = true;
            try {
                int connectionState = bleDevice.connectionState;
                if (connectionState != 3 && connectionState != 2) {
                    bleDevice.setConnectionState(2);
                    final GattConnection gattConnection = bleDevice.gatt;
                    if (gattConnection != null) {
                        Request request = new Request(3);
                        request.setRequestHandler(gattConnection.manager);
                        request.successCallback = new DisconnectCallback(gattConnection, 0);
                        request.enqueue();
                    } else {
                        bleDevice.close();
                    }
                }
            } catch (Throwable e) {
                Log.e("BleDeviceManager", "Physical disconnect failed", e);
                SessionStateDispatcher sessionStateDispatcher = this.callback;
                if (sessionStateDispatcher != null) {
                    sessionStateDispatcher.notifyMessage("断开失败: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Clears reconnecting and the connect timeout but leaves contact as it is; failConnection
     * differs only in also clearing contact. Both append the same suffix to the message.
     */
    public final void keepConnection(String message) {
        this.reconnecting = false;
        cancelConnectTimeout();
        SessionStateDispatcher sessionStateDispatcher = this.callback;
        if (sessionStateDispatcher != null) {
            sessionStateDispatcher.notifyMessage(message + "。连接已保留，可断开后重新尝试。");
        }
    }

    public final void failConnection(String message) {
        cancelConnectTimeout();
        setConnected(false);
        SessionStateDispatcher sessionStateDispatcher = this.callback;
        if (sessionStateDispatcher != null) {
            sessionStateDispatcher.notifyMessage(message + "。连接已保留，可断开后重新尝试。");
        }
    }

    /**
     * Notifies notifyActive only on an actual change, so repeated false calls during reset stay
     * silent.
     */
    public final void setConnected(boolean connected) {
        if (this.contact != connected) {
            this.contact = connected;
            SessionStateDispatcher sessionStateDispatcher = this.callback;
            if (sessionStateDispatcher != null) {
                sessionStateDispatcher.notifyActive(connected);
            }
        }
    }

    /**
     * Stops any scan and clears the queue and timers first, then resets every per-session field
     * before currentDevice changes, so the UI never pairs old values with the new device. The
     * listener is built with the new generation before bleDevice.connect runs, so events raised
     * during connect already belong to this attempt.
     */
    public final void connectDevice(BleDevice bleDevice, boolean autoConnect) {
        if (bleDevice != null) {
            if (this.scanning.get()) {
                stopScan();
            }
            this.pendingDevice = null;
            this.pendingAutoConnect = false;
            cancelConnectTimeout();
            cancelDisconnectTask();
            this.userDisconnected = false;
            this.autoReconnect = autoConnect;
            this.paired = false;
            this.disconnectRequested = false;
            this.reconnecting = false;
            setConnected(false);
            this.session = null;
            this.batteryLevel = -1;
            this.contactState = 0;
            this.attention = -1.0F;
            this.meditation = -1.0F;
            this.currentDevice = bleDevice;
            // Example: generation 4 becomes 5; the new DeviceEventListener carries 5, while any
            // listener still holding 4 fails isCurrentConnection.
            long generation = this.connectGeneration + 1;
            this.connectGeneration = generation;
            this.state = 0;
            bleDevice.listener = new DeviceEventListener(this, bleDevice, generation);
            SessionStateDispatcher sessionStateDispatcher = this.callback;
            if (sessionStateDispatcher != null) {
                sessionStateDispatcher.notifyChange(null, -1);
                this.callback.notifyState(this.state);
            }
            try {
                Log.i("BleDeviceManager", "Connecting to device " + getDeviceMac(bleDevice));
                bleDevice.connect(this.context);
            } catch (Throwable e) {
                // A throw from an attempt that has already been replaced is ignored.
                if (!isCurrentConnection(bleDevice, generation)) {
                    return;
                }
                SessionStateDispatcher errorDispatcher = this.callback;
                if (errorDispatcher != null) {
                    errorDispatcher.notifyMessage("连接失败: " + e.getMessage());
                }
                // A failed manual connect counts as a user disconnect, while a failed auto connect
                // leaves auto retry possible.
                this.userDisconnected = !autoConnect;
                // If the device reports connectionState 3, it is dropped entirely. EmptyCallback
                // stops its events, and the generation bump rejects callbacks already in flight;
                // only an auto connect then asks for another scan. Any other state goes through
                // the normal disconnect.
                if (bleDevice.connectionState == 3) {
                    bleDevice.listener = new EmptyCallback();
                    this.currentDevice = null;
                    this.connectGeneration++;
                    this.state = 3;
                    this.autoReconnect = false;
                    this.paired = false;
                    SessionStateDispatcher stateDispatcher = this.callback;
                    if (stateDispatcher != null) {
                        stateDispatcher.notifyState(3);
                    }
                    if (autoConnect) {
                        requestAutoConnect();
                        return;
                    }
                    return;
                }
                disconnect();
            }
        }
    }

    /**
     * Re-posts itself as DeviceActionTask code 1 off the main thread. It needs a stored MAC and no
     * user disconnect, and returns early if a session is active or a launch scan is already
     * running.
     */
    public final void startLaunchAutoScan() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            this.handler.post(new DeviceActionTask(this, 1));
            return;
        }
        if (this.userDisconnected) {
            Log.i("BleDeviceManager", "Skip launch auto connect after user disconnect");
            return;
        }
        String mac = AppUpdateUtils.getLastMac(this.context);
        if (mac == null) {
            Log.i("BleDeviceManager", "No paired device MAC found, skip auto scan");
            return;
        }
        try {
            this.pairedMac = mac;
            BleDevice bleDevice = this.currentDevice;
            if (bleDevice != null) {
                int currentState = this.state;
                if (currentState == 0 || currentState == 1 || currentState == 2) {
                    Log.i("BleDeviceManager", "Launch auto connect is already active");
                    return;
                }
            }
            if (this.launchAutoScanActive) {
                Log.i("BleDeviceManager", "Launch auto connect is already active");
                return;
            }
            this.launchAutoScanActive = true;
            this.autoScanCancelled = false;
            DeviceActionTask deviceActionTask = this.autoScanTask;
            if (deviceActionTask != null) {
                handler.removeCallbacks(deviceActionTask);
                this.autoScanTask = null;
            }
            // A fresh DeviceActionTask (code 2) fires after 60 s; any earlier one is removed
            // first, so only one is ever pending.
            DeviceActionTask timeoutTask = new DeviceActionTask(this, 2);
            this.autoScanTask = timeoutTask;
            handler.postDelayed(timeoutTask, 60000L);
            // A scan already running is not restarted; only the pending flag is raised.
            if (this.scanning.get()) {
                this.autoScanPending.set(true);
            } else {
                startScan(true);
            }
            Log.i("BleDeviceManager", "Started auto scan for paired device: " + mac);
        } catch (Throwable e) {
            Log.e("BleDeviceManager", "startLaunchAutoScan failed", e);
            SessionStateDispatcher sessionStateDispatcher = this.callback;
            if (sessionStateDispatcher != null) {
                sessionStateDispatcher.notifyMessage("自动扫描启动失败: " + e.getMessage());
            }
        }
    }

    /**
     * The MAC comes from the field, then from storage, then from the current device. A scan always
     * starts if none is running, but with autoConnect only when a MAC is known.
     */
    public final void requestAutoConnect() {
        if (!this.userDisconnected) {
            if (this.pairedMac == null) {
                this.pairedMac = AppUpdateUtils.getLastMac(this.context);
            }
            if (this.pairedMac == null && this.currentDevice != null) {
                this.pairedMac = getDeviceMac(this.currentDevice);
            }
            this.launchScanRequested = true;
            if (this.pairedMac != null) {
                this.autoScanPending.set(true);
            }
            if (!this.scanning.get()) {
                startScan(this.pairedMac != null);
            }
        }
    }

    /**
     * Re-posts itself off the main thread. When this manager is already scanning, the call does
     * nothing at all, including leaving autoScanPending unchanged.
     */
    public final void startScan(final boolean autoConnect) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            this.handler.post(new Runnable() {
                public final void run() {
                    BleDeviceManager.this.startScan(autoConnect);
                }
            });
            return;
        }
        if (!this.scanning.get()) {
            boolean throttled;
            // Allow at most 5 scan starts within 30 seconds.
            synchronized (this) {
                long currentTimeMillis = System.currentTimeMillis();
                // Throttle example: starts at 0, 5, 10, 15 and 20 s leave five entries, so a start
                // at 25 s is refused. At 31 s the 0 s entry is over 30000 ms old and is removed,
                // four remain, and the start is allowed.
                for (int index = this.scanStartTimes.size() - 1; index >= 0; index--) {
                    if (currentTimeMillis - ((Long) this.scanStartTimes.get(index)).longValue() > 30000) {
                        this.scanStartTimes.remove(index);
                    }
                }
                throttled = this.scanStartTimes.size() >= 5;
                if (!throttled) {
                    this.scanStartTimes.add(Long.valueOf(currentTimeMillis));
                }
            }
            if (throttled) {
                // A refused start also cancels the launch auto-scan flag and its 60 s task, so the
                // caller is not left waiting for a scan that never began.
                this.autoScanPending.set(false);
                this.launchAutoScanActive = false;
                DeviceActionTask deviceActionTask = this.autoScanTask;
                if (deviceActionTask != null) {
                    this.handler.removeCallbacks(deviceActionTask);
                    this.autoScanTask = null;
                }
                Log.w("BleDeviceManager", "扫描过于频繁，请稍后再试");
                SessionStateDispatcher sessionStateDispatcher = this.callback;
                if (sessionStateDispatcher != null) {
                    sessionStateDispatcher.notifyMessage("扫描过于频繁，请稍后再试");
                    return;
                }
                return;
            }
            // notifyScanning(true) fires only on the change from not scanning to scanning.
            this.autoScanPending.set(autoConnect);
            if (!this.scanning.getAndSet(true)) {
                SessionStateDispatcher readyDispatcher = this.callback;
                if (readyDispatcher != null) {
                    readyDispatcher.notifyScanning(true);
                }
            }
            this.devices.clear();
            Log.i("BleDeviceManager", "Start scanning devices");
            // A new generation plus a replaced 60 s ScanTimeoutTask, so at most one timeout is
            // pending for this manager.
            this.scanGeneration++;
            if (this.scanTimeout != null) {
                this.handler.removeCallbacks(this.scanTimeout);
                this.scanTimeout = null;
            }
            ScanTimeoutTask scanTimeoutTask = new ScanTimeoutTask(this, this.scanGeneration);
            this.scanTimeout = scanTimeoutTask;
            this.handler.postDelayed(scanTimeoutTask, 60000L);
            // Start the shared BLE scan unless one is already running.
            CallbackAdapter listener = new CallbackAdapter(29, this);
            List filters = DefaultConfigs.scanFilters;
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).setReportDelay(0L)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT).setLegacy(true)
                    .setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED)
                    .setUseHardwareFilteringIfSupported(true).setUseHardwareBatchingIfSupported(true)
                    .setUseHardwareCallbackTypesIfSupported(true)
                    .setMatchOptions(ScanSettings.MATCH_LOST_DEVICE_TIMEOUT_DEFAULT, ScanSettings.MATCH_LOST_TASK_INTERVAL_DEFAULT)
                    .build(); // power-save scan and rest intervals stay 0 (off), the builder's default
            // The scanner is shared through static BleScanManager state under a class lock. If a
            // scan is already running there, this call only changes this manager's flags and does
            // not install its listener.
            synchronized (BleScanManager.class) {
                if (!BleScanManager.scanning) {
                    BleScanManager.listener = listener;
                    // Without an adapter the listener gets error -65 and the shared scanning flag
                    // stays false.
                    if (BluetoothAdapter.getDefaultAdapter() == null) {
                        listener.onError(new BleError(-65));
                        return;
                    }
                    BleScanManager.scanning = true;
                    BleScanManager.scanResults.clear();
                    BleScanManager.deviceCache.clear();
                    BleScanManager.reportedDevices.clear();
                    // The filters are copied, and null becomes an empty list, since the scanner
                    // takes a list.
                    List list = filters == null ? Collections.EMPTY_LIST : new ArrayList<>(filters);
                    try {
                        BluetoothLeScannerCompat.getScanner().startScan(list, settings, BleScanManager.scanCallback);
                        BleScanManager.onScanStarted();
                        BleScanManager.log(Log.DEBUG, "startScan, sdk=" + ClearNative.cl_get_sdk_version());
                    } catch (SecurityException e) {
                        BleScanManager.resetScanState();
                        listener.onError(new BleError(-128, e.getMessage()));
                    } catch (RuntimeException e) {
                        BleScanManager.resetScanState();
                        listener.onError(new BleError(-64, e.getMessage()));
                    }
                }
            }
        }
    }

    /**
     * Re-posts itself as DeviceActionTask code 0 off the main thread. The generation bump and
     * timeout removal happen even when no scan is running.
     */
    public final void stopScan() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            this.handler.post(new DeviceActionTask(this, 0));
            return;
        }
        this.scanGeneration++;
        if (this.scanTimeout != null) {
            this.handler.removeCallbacks(this.scanTimeout);
            this.scanTimeout = null;
        }
        if (this.scanning.get()) {
            Log.i("BleDeviceManager", "Stop scanning");
            // The shared scan is stopped only when both this manager and BleScanManager show a
            // scan. A failed stopScan call is logged, and the shared state is reset anyway.
            synchronized (BleScanManager.class) {
                if (BleScanManager.scanning) {
                    try {
                        BluetoothLeScannerCompat.getScanner().stopScan(BleScanManager.scanCallback);
                    } catch (RuntimeException e) {
                        BleScanManager.log(Log.INFO, "stopScan failed: " + e.getMessage());
                    }
                    BleScanManager.resetScanState();
                    BleScanManager.log(Log.DEBUG, "stopScan");
                }
            }
        }
        // notifyScanning(false) fires only on the change from scanning to not scanning.
        if (this.scanning.getAndSet(false)) {
            SessionStateDispatcher sessionStateDispatcher = this.callback;
            if (sessionStateDispatcher != null) {
                sessionStateDispatcher.notifyScanning(false);
            }
        }
        // Also clears every auto-scan flag, the disconnect task and the launch auto-scan timeout,
        // so no scheduled auto action outlives the scan.
        this.autoScanPending.set(false);
        this.launchScanRequested = false;
        cancelDisconnectTask();
        DeviceActionTask deviceActionTask = this.autoScanTask;
        if (deviceActionTask != null) {
            this.handler.removeCallbacks(deviceActionTask);
            this.autoScanTask = null;
        }
        this.launchAutoScanActive = false;
    }
}
