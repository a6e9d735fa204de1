/*
 * Links an activity to the shared BLE manager and walks a connect request through BLE support,
 * runtime permissions and Bluetooth enablement before scanning. The constructor gets or creates
 * the singleton manager and registers one state observer and one adapter observer in its sets. It
 * also registers three activity-result launchers and pushes the current device list, scanning flag
 * and connection state to the new observer. It then either reports an init failure or runs an
 * auto-scan pass through `start()`. Each pass of `start()` stops at the first missing
 * prerequisite, prompting or staying silent depending on `state`, and the picker dialog shows the
 * library's devices and readings. `release()`, run from onDestroy, undoes every registration.
 */
package app.cleardevice;

import alert.DialogParams;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import app.ui.DeviceEventHandler;

import app.ble.core.BleDevice;

import callbacks.DialogCallback;

import com.calrovo.treeofmind.MainActivity;

import compat.ContextUtils;

import contract.ResultContract;

import dialogs.MaterialDialogBuilder;

import java.lang.reflect.InvocationTargetException;

import launcher.ResultLauncher;

import picker.DevicePickerDialog;

import component.ComponentRegistry;

import device.DeviceEntry;
import device.DeviceInfo;

import tasks.PostLayoutTask;

public final class ClearDeviceComponent implements DefaultLifecycleObserver {
    private static final String TAG = "ClearDeviceSession";

    public final MainActivity activity;
    public final DeviceEventHandler resultListener;
    public final DeviceEventHandler eventListener;
    public final app.ble.device.BleDeviceManager sdk;
    public final BleDeviceManager manager;
    public final boolean initialized;
    public final SessionStateDispatcher sdkObserver;
    public final SessionDataDispatcher bluetoothObserver;
    public final ResultLauncher permissionLauncher;
    public final ResultLauncher enableLauncher;
    public final ResultLauncher settingsLauncher;
    public final ClearDialogConfig dialogConfig;

    public DevicePickerDialog dialog;
    /**
     * Holds one of the three STATE_ constants. start() does nothing while it is STATE_IDLE and
     * resets it to idle once it gives up or proceeds.
     */
    public int state = STATE_IDLE;
    /**
     * Set whenever start() halts for permissions or Bluetooth, so the next successful user pass
     * reopens the picker dialog.
     */
    public boolean needsRefresh;
    /**
     * Stops a second permission request from launching while one is still pending.
     */
    public boolean permissionRequesting;
    public boolean blePermissionRequested;
    /**
     * Likewise stops a second enable-Bluetooth request while one is pending.
     */
    public boolean enableRequested;
    public boolean destroyed;

    public ClearDeviceComponent(
            MainActivity activity,
            ClearDialogConfig config,
            DeviceEventHandler resultListener,
            DeviceEventHandler eventListener
    ) {
        this.activity = activity;
        this.dialogConfig = config;
        this.resultListener = resultListener;
        this.eventListener = eventListener;

        // Double-checked locking: only the first component creates the manager, and it uses the
        // application context so the shared manager does not hold this activity.
        BleDeviceManager shared = BleDeviceManager.instance;
        if (shared == null) {
            synchronized (BleDeviceManager.class) {
                shared = BleDeviceManager.instance;
                if (shared == null) {
                    shared = new BleDeviceManager(activity.getApplicationContext());
                    BleDeviceManager.instance = shared;
                }
            }
        }
        manager = shared;

        sdk = manager.sdk;

        sdkObserver = new SessionStateDispatcher(0, this);
        bluetoothObserver = new SessionDataDispatcher(0, this);
        // AndroidX requires these launchers to be registered before the activity starts, so they
        // are created here in the constructor.
        permissionLauncher = activity.registerForActivityResult(new ResultContract(1), new PermissionResultHandler(this, 0));
        enableLauncher = activity.registerForActivityResult(new ResultContract(2), new PermissionResultHandler(this, 1));
        settingsLauncher = activity.registerForActivityResult(new ResultContract(2), new PermissionResultHandler(this, 2));

        app.ble.device.BleDeviceManager controller = manager.sdk;
        manager.stateObservers.add(sdkObserver);
        // A failure while pushing the initial state is only logged, so construction and the
        // auto-scan still go ahead.
        try {
            // 将当前设备列表、扫描状态与连接状态同步给新注册的观察者。
            sdkObserver.notifyDeviceList(controller.getSortedDevices());
            sdkObserver.notifyScanning(controller.scanning.get());
            sdkObserver.notifyState(controller.state);
        } catch (Throwable e) {
            Log.w(TAG, "Initial state observer failed", e);
        }
        manager.adapterObservers.add(bluetoothObserver);
        activity.getLifecycle().addObserver(this);
        initialized = manager.ready;
        // With a failed init, the error is reported once and no scan is started; a blank or null
        // message falls back to a fixed text.
        if (!initialized) {
            String errorMessage = sdk.initError;
            String message = errorMessage == null || errorMessage.trim().isEmpty()
                    ? "Clear SDK 初始化失败" : errorMessage;
            this.resultListener.handleDeviceError(new ComponentRegistry(21, "INITIALIZATION_FAILED", message));
        } else if (state != STATE_REQUESTED) {
            // The launch-time pass runs in auto-scan mode, so any missing prerequisite makes it
            // return to idle without prompting the user.
            state = STATE_AUTO_SCAN;
            start();
        }
    }

    @Override
    public final void onDestroy(LifecycleOwner owner) {
        release();
    }

    public final void start() {
        if (state == STATE_IDLE || destroyed || activity.isFinishing()) {
            return;
        }
        // In every prerequisite check below, auto-scan gives up silently, and only a user request
        // reports an error or opens system UI.
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            if (state == STATE_AUTO_SCAN) {
                state = STATE_IDLE;
                return;
            }
            reportError("BLE_NOT_SUPPORTED",
                    "当前设备不支持蓝牙低功耗（BLE）");
            return;
        }
        if (!hasPermissions()) {
            if (state == STATE_AUTO_SCAN) {
                state = STATE_IDLE;
                return;
            }
            // The picker is closed before the system permission UI appears, and needsRefresh
            // brings it back after a later pass succeeds.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
            needsRefresh = true;
            if (permissionRequesting) {
                return;
            }
            // After an earlier request, a missing rationale means the system would not show the
            // prompt, so the user is sent to the settings dialog.
            if (isPermissionPermanentlyDenied()) {
                showPermissionDialog();
                return;
            }
            String[] permissions = requiredPermissions();
            if (permissions.length == 0) {
                start();
                return;
            }
            permissionRequesting = true;
            // Snapshot of the preference flag that isPermissionPermanentlyDenied also reads.
            blePermissionRequested = activity.getSharedPreferences(
                    "clear_device_permission_state",
                    android.content.Context.MODE_PRIVATE
            ).getBoolean("ble_permission_requested", false);
            permissionLauncher.launch(permissions);
            return;
        }
        if (!isBluetoothEnabled()) {
            if (state == STATE_AUTO_SCAN) {
                state = STATE_IDLE;
                return;
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
            needsRefresh = true;
            if (enableRequested) {
                return;
            }
            enableRequested = true;
            try {
                enableLauncher.launch(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            } catch (Throwable e) {
                enableRequested = false;
                reportError("BT_DISABLED",
                        "无法打开蓝牙开启页面，请在系统设置中开启蓝牙");
            }
            return;
        }
        // The pass has passed every check here. Auto-scan starts the library's launch scan with no
        // dialog; a user request reopens the picker if needed, then scans and updates the dialog's
        // scanning state.
        int previousState = state;
        state = STATE_IDLE;
        app.ble.device.BleDeviceManager controller = sdk;
        if (previousState == STATE_AUTO_SCAN) {
            controller.startLaunchAutoScan();
            return;
        }
        if (needsRefresh) {
            needsRefresh = false;
            showDialog();
        }
        controller.startScan(false);
        updateDialogState();
    }

    public final void release() {
        // Idempotent, and `destroyed` also turns every later start() into a no-op.
        if (destroyed) {
            return;
        }
        destroyed = true;
        state = STATE_IDLE;
        boolean wasShowing = dialog != null && dialog.isShowing();
        if (wasShowing) {
            dialog.dismiss();
        }
        dialog = null;
        // A scan is stopped only if the picker was visible, so a launch auto-scan with no dialog
        // keeps running after release.
        if (wasShowing) {
            app.ble.device.BleDeviceManager controller = sdk;
            if (controller.scanning.get()) {
                controller.stopScan();
            }
        }
        if (sdkObserver != null) {
            manager.stateObservers.remove(sdkObserver);
        }
        if (bluetoothObserver != null) {
            manager.adapterObservers.remove(bluetoothObserver);
        }
        permissionLauncher.unregister();
        enableLauncher.unregister();
        settingsLauncher.unregister();
        activity.getLifecycle().removeObserver(this);
    }

    public final void showDialog() {
        if (dialog != null && dialog.isShowing()) {
            return;
        }
        dialog = new DevicePickerDialog(activity);
        // The label is trimmed, and a null or blank result hides both title rows; otherwise both
        // rows show the same text.
        String title = dialogConfig.label;
        if (title != null) {
            title = title.trim();
        }
        dialog.title = title;
        boolean hasTitle = title != null && !title.isEmpty();
        dialog.titleView.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
        dialog.subtitleView.setVisibility(hasTitle ? View.VISIBLE : View.GONE);
        if (hasTitle) {
            dialog.titleView.setText(dialog.title);
            dialog.subtitleView.setText(dialog.title);
        }
        dialog.selectionListener = new DialogCallback(27, this);
        dialog.show();

        // Fills the list from the library's sorted devices, then copies the connection fields and
        // the scanning flag so the first frame is current.
        DevicePickerDialog view = dialog;
        view.devices = sdk.getSortedDevices();
        view.adapter.notifyDataSetChanged();
        view.render();
        updateDialog();
        updateDialogState();
    }

    public final void reportError(String code, String message) {
        state = STATE_IDLE;
        needsRefresh = false;
        ComponentRegistry result = new ComponentRegistry(21, code, message);
        resultListener.handleDeviceError(result);
    }

    /**
     * True only if every required permission is granted, checked one by one.
     */
    public final boolean hasPermissions() {
        for (String permission : requiredPermissions()) {
            if (ContextUtils.checkSelfPermission(activity, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static String[] requiredPermissions() {
        // API 31 and above needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT; older releases need only
        // ACCESS_FINE_LOCATION for BLE scanning.
        if (Build.VERSION.SDK_INT >= 31) {
            return new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    public final boolean isPermissionPermanentlyDenied() {
        // Without a recorded earlier request, nothing counts as permanently denied, since
        // rationale is also false before the first prompt.
        if (!activity.getSharedPreferences(
                "clear_device_permission_state",
                android.content.Context.MODE_PRIVATE)
                .getBoolean("ble_permission_requested", false)) {
            return false;
        }
        for (String permission : requiredPermissions()) {
            if (ContextUtils.checkSelfPermission(activity, permission)
                    == PackageManager.PERMISSION_GRANTED) {
                continue;
            }
            boolean shouldShow;
            if (Build.VERSION.SDK_INT < 33
                    && TextUtils.equals(
                    Manifest.permission.POST_NOTIFICATIONS, permission)) {
                shouldShow = false;
            } else if (Build.VERSION.SDK_INT >= 32) {
                shouldShow = activity.shouldShowRequestPermissionRationale(permission);
            } else if (Build.VERSION.SDK_INT == 31) {
                try {
                    shouldShow = (Boolean) PackageManager.class
                            .getMethod("shouldShowRequestPermissionRationale",
                                    String.class)
                            .invoke(activity.getApplication().getPackageManager(), permission);
                } catch (NoSuchMethodException
                         | InvocationTargetException
                         | IllegalAccessException e) {
                    shouldShow = activity.shouldShowRequestPermissionRationale(permission);
                }
            } else {
                shouldShow = activity.shouldShowRequestPermissionRationale(permission);
            }
            // The first missing permission with no rationale decides the answer; granted
            // permissions are skipped.
            if (!shouldShow) {
                return true;
            }
        }
        return false;
    }

    public final boolean isBluetoothEnabled() {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(android.content.Context.BLUETOOTH_SERVICE);
        // No Bluetooth service, no adapter, or a SecurityException on reading it all count as
        // disabled, which sends start() down the enable-request path.
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        if (adapter == null) {
            return false;
        }
        try {
            return adapter.isEnabled();
        } catch (SecurityException e) {
            Log.w("ClearDeviceComponent", "Unable to read Bluetooth state", e);
            return false;
        }
    }

    public final void showPermissionDialog() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // The permission name follows the same API 31 split as requiredPermissions.
        String permissionName = Build.VERSION.SDK_INT >= 31 ? "附近设备" : "位置信息";
        String message = permissionName + "权限已被关闭，请授权后继续扫描脑电设备。";
        MaterialDialogBuilder builder = new MaterialDialogBuilder(activity);
        DialogParams params = builder.params;
        params.title = "需要系统权限";
        params.message = message;
        // Not cancelable, so the user must pick either the settings action or cancel; the cancel
        // listener is given the same message.
        params.cancelable = false;
        PermissionDialogClickListener settingsListener = new PermissionDialogClickListener(this, 1);
        params.positiveText = "前往设置";
        params.positiveListener = settingsListener;
        DenialClickListener cancelListener = new DenialClickListener(1, this, message);
        params.negativeText = "取消";
        params.negativeListener = cancelListener;
        builder.createDialog().show();
    }

    public final void updateDialog() {
        // Only a visible dialog is updated: it copies the library's device, state, contact,
        // battery, contact state, attention and meditation values, hides the hint, and redraws.
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        DevicePickerDialog view = dialog;
        app.ble.device.BleDeviceManager controller = sdk;
        view.currentDevice = controller.currentDevice;
        view.state = controller.state;
        view.contact = controller.contact;
        view.batteryLevel = controller.batteryLevel;
        view.contactState = controller.contactState;
        view.attention = controller.attention;
        view.meditation = controller.meditation;
        view.hintView.setVisibility(View.GONE);
        view.render();
    }

    public final void updateDialogState() {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        // The hint row is hidden only while a scan runs; otherwise only the scanning flag is
        // cleared before redrawing.
        if (sdk.scanning.get()) {
            dialog.scanning = true;
            dialog.hintView.setVisibility(View.GONE);
            dialog.render();
            return;
        }
        if (!sdk.getSortedDevices().isEmpty()) {
            dialog.scanning = false;
            dialog.render();
            return;
        }
        dialog.scanning = false;
        dialog.render();
    }

    // 1：无待处理请求；2：已请求连接；3：启动时自动扫描
    private static final int STATE_IDLE = 1;
    private static final int STATE_AUTO_SCAN = 3;
    private static final int STATE_REQUESTED = 2;

    /**
     * Dialog views must be touched on the main thread, so calls from other threads are posted
     * through runOnUiThread.
     */
    public static void refreshOnMainThread(ClearDeviceComponent instance) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            instance.updateDialog();
            return;
        }
        instance.activity.runOnUiThread(new PostLayoutTask(11, instance));
    }

    /**
     * Builds a snapshot of the current device and the library's state, contact, session, battery
     * and contact state. The MAC is null with no device or if reading it throws, and "" when the
     * device has no BluetoothDevice.
     */
    public static DeviceInfo buildState(ClearDeviceComponent instance) {
        BleDevice bleDevice = instance.sdk.currentDevice;
        BleDevice device = instance.sdk.currentDevice;
        String deviceMac;
        if (device != null) {
            try {
                BluetoothDevice bluetoothDevice = device.bluetoothDevice;
                deviceMac = bluetoothDevice == null ? "" : bluetoothDevice.getAddress();
            } catch (Throwable ignored) {
                deviceMac = null;
            }
        } else {
            deviceMac = null;
        }
        DeviceEntry deviceInfo = buildDeviceInfo(bleDevice, deviceMac);
        app.ble.device.BleDeviceManager controller = instance.sdk;
        return new DeviceInfo(
                deviceInfo,
                controller.state,
                controller.contact,
                controller.session,
                controller.batteryLevel,
                controller.contactState
        );
    }

    public static DeviceEntry buildDeviceInfo(
            BleDevice bleDevice, String deviceMac) {
        // With no device there is no entry, so the snapshot then carries null device info.
        if (bleDevice == null) {
            return null;
        }
        String resolvedAddress = null;
        try {
            BluetoothDevice bluetoothDevice = bleDevice.bluetoothDevice;
            resolvedAddress = bluetoothDevice == null ? "" : bluetoothDevice.getAddress();
        } catch (Throwable ignored) {
        }
        String displayName = null;
        try {
            BluetoothDevice bluetoothDevice = bleDevice.bluetoothDevice;
            if (bluetoothDevice != null) {
                displayName = bluetoothDevice.getName();
            }
        } catch (Throwable ignored) {
        }
        // Blank names fall back to the address. For example, a device with no BluetoothDevice has
        // address "", which is non-null, so the name becomes "" rather than the unknown-device
        // text.
        if (displayName == null || displayName.trim().isEmpty()) {
            displayName = resolvedAddress != null ? resolvedAddress : "未知设备";
        }
        try {
            // Refresh failures are ignored, so the entry is still built from the name and address
            // already read.
            bleDevice.refreshState();
            bleDevice.refreshSignal();
        } catch (Throwable ignored) {
        }
        // A null or blank address is stored as "".
        String address = resolvedAddress != null && !resolvedAddress.trim().isEmpty()
                ? resolvedAddress
                : "";
        boolean connected = resolvedAddress != null && resolvedAddress.equals(deviceMac);
        return new DeviceEntry(address, displayName);
    }

}
