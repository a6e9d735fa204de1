// Stand-in for the headband SDK's scan state. The scan itself is Nordic's scanner compat for real;
// scanCallback turns its results that advertise manufacturer id 21058 into headbands for the
// listener, once per MAC and scan.
package app.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.ble.core.BleDevice;
import app.ble.error.BleError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

public final class BleScanManager {
    public static final int MANUFACTURER_ID = 21058;

    public static int logLevel = Log.INFO;
    public static Context appContext;
    public static boolean scanning;
    public static ScanListener listener;
    public static final List<ScanResult> scanResults = new ArrayList<>();
    public static final Map<String, BleDevice> deviceCache = new HashMap<>();
    public static final Set<String> reportedDevices = new HashSet<>();
    public static long scanStartedAt;

    public static final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            byte[] data = result.getScanRecord() == null ? null
                    : result.getScanRecord().getManufacturerSpecificData(MANUFACTURER_ID);
            ScanListener target;
            BleDevice device;
            synchronized (BleScanManager.class) {
                if (!scanning || data == null) {
                    return;
                }
                String mac = result.getDevice().getAddress();
                scanResults.add(result);
                device = deviceCache.computeIfAbsent(mac, key -> new BleDevice(result.getDevice(), data, result.getRssi()));
                target = reportedDevices.add(mac) ? listener : null;
            }
            if (target != null) {
                target.onDeviceFound(device);
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) {
                onScanResult(0, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            resetScanState();
            if (listener != null) {
                listener.onError(new BleError(errorCode, "扫描失败，错误码 " + errorCode));
            }
        }
    };

    /** Ends the scan state when Bluetooth is turned off mid-scan. */
    public static final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_OFF && scanning) {
                resetScanState();
                if (listener != null) {
                    listener.onError(new BleError(-66, "蓝牙已关闭"));
                }
            }
        }
    };

    private BleScanManager() {
    }

    public static void log(int level, String message) {
        if (level >= logLevel) {
            Log.println(level, "BleScanManager", message);
        }
    }

    public static void onScanStarted() {
        scanStartedAt = System.currentTimeMillis();
    }

    public static synchronized void resetScanState() {
        scanning = false;
    }
}
