/*
 * Robolectric helpers. freshProcess clears static singletons and scan state, so each test starts
 * as if in a new process. bluetoothHost and network shape the simulated device. start combines a
 * reset, an online network and launch. run drives the main looper in real time so that work from
 * background threads lands on it.
 */
package com.calrovo.treeofmind;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import app.ble.scan.BleScanManager;
import app.eeg.server.EegWebSocketManager;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** Starts MainActivity as its host would, with fresh process-wide singletons. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    public static void freshProcess() {
        // No test reaches the update host that the code names: unless a test serves updates, the
        // check goes to a closed port on this machine.
        System.getProperties().putIfAbsent("treeofmind.update.url", "http://127.0.0.1:1/update");
        // Clearing the static instances and the app context keeps objects tied to an earlier
        // test's application out of this test.
        EegWebSocketManager.instance = null;
        app.cleardevice.BleDeviceManager.instance = null;
        BleScanManager.appContext = null;
        if (BleScanManager.scanning) {
            // The scanner compat is process-wide too: end the scan that the last process left running.
            try {
                no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat.getScanner()
                        .stopScan(BleScanManager.scanCallback);
            } catch (RuntimeException ignored) {
                // its adapter belonged to the last test
            }
        }
        // Reset after the stop attempt, whether or not it threw, so the next scan starts from a
        // stopped state.
        BleScanManager.scanning = false;
    }

    /** A host with Bluetooth LE and the adapter on. */
    public static void bluetoothHost() {
        // Marks the LE feature present on the shadow package manager, then turns the default
        // adapter on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Sets the active network: Wi-Fi with internet, or none. */
    public static void network(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline means a capabilities object with no transport and no internet capability; it is
        // set on the current active network, which stays in place.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) {
            shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    public static ActivityController<MainActivity> start() {
        // The reset must come first: launch alone keeps whatever singletons the previous test
        // left.
        freshProcess();
        network(true);
        return launch();
    }

    /** Starts the activity on the process as it is now. */
    public static ActivityController<MainActivity> launch() {
        // setup drives the activity through create, start, resume and visible in one call.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs the main looper for the given time, letting other threads post to it meanwhile. */
    public static void run(long millis) throws InterruptedException {
        // Wall-clock time bounds the loop. Each pass advances the looper 20 ms, then sleeps 20 ms
        // so other threads can post. Example: run(100) makes about five passes, and run(0) still
        // makes one.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
