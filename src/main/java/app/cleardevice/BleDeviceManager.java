/*
 * Sets up one shared handle to the BLE device library and runs its one-time setup. The constructor
 * builds the library manager and hooks two dispatchers into its state and contact callbacks. If
 * the library is not yet marked initialized, it lowers the Java and native log levels to WARN and
 * registers a Bluetooth adapter state receiver. It then records success or the error message on
 * the library object. The two observer sets are filled and emptied by the components that share
 * this instance, and `ready` tells them whether setup worked.
 */
package app.cleardevice;

import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import app.ble.scan.BleScanManager;

import compat.ContextUtils;

import java.util.concurrent.CopyOnWriteArraySet;

import logging.StringFormat;

import tech.brainco.clearsdk.ClearNative;

public final class BleDeviceManager {

    /**
     * Created lazily by ClearDeviceComponent under a lock on this class; volatile so other threads
     * see the fully built instance.
     */
    public static volatile BleDeviceManager instance;

    /**
     * Copy-on-write sets let components add or remove observers while the dispatchers iterate,
     * without a ConcurrentModificationException.
     */
    public final CopyOnWriteArraySet stateObservers =
            new CopyOnWriteArraySet<>();
    public final CopyOnWriteArraySet adapterObservers =
            new CopyOnWriteArraySet<>();
    public final app.ble.device.BleDeviceManager sdk;
    public final boolean ready;

    public BleDeviceManager(Context context) {
        this.sdk = new app.ble.device.BleDeviceManager(context);
        // Both dispatchers are built with code 1 and this manager, and the library calls them as
        // its callbacks.
        this.sdk.callback = new SessionStateDispatcher(1, this);
        this.sdk.contactCallback = new SessionDataDispatcher(1, this);
        boolean alreadyInitialized = this.sdk.initialized;
        boolean initOk = true;
        // A library already marked initialized is not set up again, and `ready` stays true for it.
        if (!alreadyInitialized) {
            try {
                BleScanManager.logLevel = Log.WARN;
                ClearNative.cl_set_log_level(StringFormat.nativeLogLevel(Log.WARN));
                Context sdkContext = this.sdk.context;
                // 蓝牙状态广播只注册一次
                synchronized (BleScanManager.class) {
                    // A non-null appContext marks the receiver as registered, so repeated setup
                    // never registers it twice; it is registered on the application context, not
                    // an activity.
                    if (BleScanManager.appContext == null) {
                        Context applicationContext = sdkContext.getApplicationContext();
                        ContextUtils.registerReceiver(applicationContext, BleScanManager.stateReceiver,
                                new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED"), Context.RECEIVER_NOT_EXPORTED);
                        BleScanManager.appContext = applicationContext;
                    }
                }
                this.sdk.initError = null;
                this.sdk.initialized = true;
                Log.i("BleDeviceManager", "ClearSDK initialized and BLE state receiver registered");
            } catch (Throwable error) {
                Log.e("BleDeviceManager", "ClearSDK init failed", error);
                this.sdk.initError = error.getMessage();
                initOk = false;
            }
        }
        ready = initOk;
    }

}
