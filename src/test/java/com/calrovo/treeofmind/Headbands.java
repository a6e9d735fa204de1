/*
 * Fakes headband advertising for the Robolectric Bluetooth shadows and drives the main looper
 * clock. advert builds a ScanResult whose raw record carries a local name and manufacturer data.
 * advertise hands that result to every scan callback the app has registered, and idle moves
 * simulated time so that timeouts and posted work run. A result reaches only the callbacks
 * registered at that moment, so tests advertise while a scan is running.
 */
package com.calrovo.treeofmind;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

/** Headbands made visible to the scan, as their advertising reaches the framework scanner. */
public final class Headbands {
    /**
     * Mode byte values placed in the advert; tests pass them as the mode argument.
     */
    public static final int PAIRING = 1;
    public static final int NORMAL = 2;

    /**
     * The class holds only static helpers, so it is never instantiated.
     */
    private Headbands() {
    }

    /**
     * Grants the scan and connect permissions together in one call on the application shadow.
     */
    public static void grantBluetooth() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** An advertisement with manufacturer id 21058: mode, pairing-held-elsewhere flag, battery. */
    public static ScanResult advert(String mac, String name, int mode, int bondedElsewhere, int battery) {
        // Naming the shadow device lets device name lookups see the advertised name as well as the
        // record.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        // The record holds two structures. The name structure has a length byte of name bytes + 1
        // (for the 0x09 type byte); the manufacturer structure has a length of 6 (type byte, two
        // id bytes, three value bytes). With their length bytes they total name bytes + 9, which
        // is the buffer size: for "Clear-01", 8 + 9 = 17 bytes.
        ByteBuffer record = ByteBuffer.allocate(nameBytes.length + 9)
                .put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes)
                .put((byte) 6).put((byte) 0xFF).put((byte) 0x42).put((byte) 0x52)
                .put((byte) mode).put((byte) bondedElsewhere).put((byte) battery);
        // The signal strength is a fixed -50, and the timestamp is the current simulated clock.
        return new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, SystemClock.elapsedRealtimeNanos());
    }

    /** Delivers the advertisement to every running scan, then lets the main looper run. */
    public static void advertise(ScanResult result) {
        // Calls onScanResult directly on each registered callback, so with no running scan the
        // result goes nowhere.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings_ALL_MATCHES, result);
        }
        idle(0);
    }

    /**
     * Callback type value passed with each delivered result.
     */
    private static final int ScanSettings_ALL_MATCHES = 1;

    /** Runs the main looper, moving its clock on by the given time. */
    public static void idle(long millis) {
        // idleFor runs the tasks that fall due as the clock advances, and the idle after it runs
        // anything those tasks posted at the new time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
