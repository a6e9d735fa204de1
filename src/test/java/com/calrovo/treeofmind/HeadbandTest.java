/*
 * Tests the BLE device manager's connection lifecycle against headbands faked by Headbands. A
 * WsClient page is subscribed to every event, so each outcome can be read as the event the page
 * would get. open relaunches the app in a fresh process with permissions granted and, optionally,
 * a stored last MAC; find starts a scan, advertises one headband and returns the matching device.
 * The tests cover connecting through to streamed data, the pairing and timeout failures, switching
 * and disconnecting, auto-connect at launch with reconnect after a dropped link, and the scan
 * timeout and rate rules.
 */
package com.calrovo.treeofmind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ble.core.BleDevice;
import app.ble.device.AppUpdateUtils;
import app.ble.device.BleDeviceManager;
import app.eeg.server.EegWebSocketManager;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HeadbandTest {
    private MainActivity activity;
    private BleDeviceManager sdk;
    private WsClient page;

    /**
     * Every test starts with no stored MAC; tests that need one call open again, which replaces
     * activity, sdk and page.
     */
    @Before
    public void startApp() throws Exception {
        open(null);
    }

    /** Starts the app with the given headband MAC stored, and a page subscribed to every event. */
    private void open(String storedMac) throws Exception {
        AppTestSupport.freshProcess();
        AppTestSupport.bluetoothHost();
        Headbands.grantBluetooth();
        AppTestSupport.network(true);
        if (storedMac != null) {
            AppUpdateUtils.saveLastMac(org.robolectric.RuntimeEnvironment.getApplication(), storedMac);
        }
        activity = AppTestSupport.launch().get();
        sdk = activity.deviceComponent.sdk;
        page = new WsClient(((EegWebSocketManager) activity.bridgeHost.manager).port);
        page.subscribeAll();
    }

    private String nextError() throws Exception {
        // Returns the message rather than the code of the next BLE_ERROR event, so the asserts
        // compare the user-facing text.
        return page.event("BLE_ERROR").getAsJsonObject("payload").get("message").getAsString();
    }

    /**
     * The advertised name uses the last two characters of the MAC:
     * "C0:FF:EE:00:00:01".substring(15) gives "01", so the name is "Clear-01". The battery is
     * always 77 here.
     */
    private BleDevice find(String mac, int mode, int bondedElsewhere) throws Exception {
        sdk.startScan(false);
        Headbands.advertise(Headbands.advert(mac, "Clear-" + mac.substring(15), mode, bondedElsewhere, 77));
        // Throws an AssertionError when no scanned device has the MAC, so a missing advert fails
        // the test at once.
        for (Object device : sdk.devices) {
            if (mac.equals(BleDeviceManager.getDeviceMac((BleDevice) device))) return (BleDevice) device;
        }
        throw new AssertionError("not found: " + mac);
    }

    @Test
    public void connectPairStreamAndPushData() throws Exception {
        BleDevice headband = find("C0:FF:EE:00:00:01", Headbands.PAIRING, 0);
        JsonObject list = page.event("DEVICE_LIST");
        assertEquals("C0:FF:EE:00:00:01", list.getAsJsonArray("payload").get(0).getAsJsonObject().get("mac").getAsString());

        // connect sets state to 0 at once. One second of looper time brings the link up (state 1),
        // sets contact to true and saves the MAC as the last one.
        sdk.connect(headband, false);
        assertEquals(0, sdk.state);
        Headbands.idle(1000);
        assertEquals(1, sdk.state);
        assertTrue(sdk.contact);
        assertEquals("C0:FF:EE:00:00:01", AppUpdateUtils.getLastMac(activity));

        // CONNECTIVITY events arrive before the data stream is ready, so the loop skips them until
        // one reports dataReady.
        JsonObject connectivity;
        do {
            connectivity = page.event("CONNECTIVITY").getAsJsonObject("payload");
        } while (!connectivity.get("dataReady").getAsBoolean());
        // Device info arrives in stages, so events are read until one has battery, connected and a
        // model number together.
        JsonObject info;
        do {
            info = page.event("DEVICE_INFO").getAsJsonObject("payload");
        } while (!info.has("batteryLevel") || !info.get("connected").getAsBoolean() || info.get("modelNumber").isJsonNull());
        assertEquals("Clear-01", info.get("name").getAsString());
        assertEquals("C0:FF:EE:00:00:01", info.get("mac").getAsString());
        assertEquals(77, info.get("batteryLevel").getAsInt());
        assertFalse(info.get("firmwareRevision").isJsonNull());
        assertEquals(1, page.event("CONTACT_STATE").get("payload").getAsInt());
        // The stream events must carry real values: samples, a positive alpha, and attention and
        // meditation strictly between 0 and 100.
        assertTrue(page.event("EEG").getAsJsonObject("payload").getAsJsonArray("samples").size() > 0);
        assertTrue(page.event("BRAINWAVE").getAsJsonObject("payload").get("alpha").getAsFloat() > 0);
        int attention = page.event("ATTENTION").get("payload").getAsInt();
        int meditation = page.event("MEDITATION").get("payload").getAsInt();
        assertTrue(attention > 0 && attention < 100 && meditation > 0 && meditation < 100);
    }

    @Test
    public void pairAndValidateFailures() throws Exception {
        // A NORMAL headband flagged as paired elsewhere, with its MAC stored, fails with the
        // invalidated-pairing message, and the stored MAC is cleared.
        BleDevice invalidated = find("C0:FF:EE:00:00:02", Headbands.NORMAL, 1);
        AppUpdateUtils.saveLastMac(activity, "C0:FF:EE:00:00:02");
        sdk.connect(invalidated, false);
        Headbands.idle(1000);
        assertEquals("设备配对信息已失效，请长按电源键3秒重新进入配对模式后再连接。", nextError());
        assertNull(AppUpdateUtils.getLastMac(activity));
        assertEquals(3, sdk.state);
        assertEquals(3, invalidated.connectionState);

        // A NORMAL headband with no flag fails with the not-in-pairing-mode message, and the scan
        // is not left running.
        BleDevice notPairing = find("C0:FF:EE:00:00:03", Headbands.NORMAL, 0);
        sdk.connect(notPairing, false);
        Headbands.idle(1000);
        assertEquals("设备未处于配对模式。请长按设备电源键3秒进入配对模式后重新连接。", nextError());
        assertEquals(3, sdk.state);
        assertFalse(sdk.scanning.get());

        BleDevice silent = find("C0:FF:EE:00:00:04", Headbands.PAIRING, 0);
        sdk.connect(silent, false);
        // The link comes up, but the 25 s pass before the headband answers the pair command.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).runOneTask();
        assertEquals(1, sdk.state);
        // The timeout task is run by hand instead of waiting for it. It reports an error but keeps
        // the link, so both the manager's state and the device's own state stay 1.
        sdk.connectTimeout.run();
        assertEquals("设备响应超时，脑电数据流尚未就绪。连接已保留，可断开后重新尝试。", nextError());
        assertEquals(1, sdk.state);
        assertEquals(1, silent.connectionState);
    }

    @Test
    public void disconnectAndSwitchHeadbands() throws Exception {
        BleDevice first = find("C0:FF:EE:00:00:05", Headbands.PAIRING, 0);
        sdk.connect(first, false);
        Headbands.idle(1000);
        assertTrue(sdk.contact);
        BleDevice second = find("C0:FF:EE:00:00:06", Headbands.PAIRING, 0);
        // Connecting a second headband closes the first one (its state becomes 3) and makes the
        // second one current.
        sdk.connect(second, false);
        Headbands.idle(1000);
        assertEquals(3, first.connectionState);
        assertEquals(second, sdk.currentDevice);
        assertEquals(1, sdk.state);
        assertTrue(sdk.contact);

        // Callbacks that still arrive on the first headband's listener must be ignored: a flipped
        // contact value and a connectivity of 3 leave the manager's contact state and state
        // unchanged.
        Integer contact = sdk.contactState;
        first.listener.onContactStateChanged(contact == 1 ? 0 : 1);
        first.listener.onConnectivityChanged(3);
        assertEquals(contact, sdk.contactState);
        assertEquals(1, sdk.state);

        // cancelPendingConnect also drops a live connection. The state goes to 3, contact is
        // cleared to 0, no device is current, and a CONNECTIVITY event with state 3 reaches the
        // page; no scan starts afterwards.
        sdk.cancelPendingConnect();
        Headbands.idle(1000);
        assertEquals(3, sdk.state);
        assertEquals(3, second.connectionState);
        assertFalse(sdk.contact);
        assertEquals(Integer.valueOf(0), sdk.contactState);
        assertEquals(null, sdk.currentDevice);
        JsonObject connectivity;
        do {
            connectivity = page.event("CONNECTIVITY").getAsJsonObject("payload");
        } while (connectivity.get("state").getAsInt() != 3);
        assertFalse(sdk.scanning.get());
    }

    @Test
    public void launchAutoConnectAndReconnect() throws Exception {
        String mac = "C0:FF:EE:00:00:07";
        // With a stored MAC, launch starts a scan by itself and marks it as the launch auto-scan.
        open(mac);
        assertTrue(sdk.scanning.get());
        assertTrue(sdk.launchAutoScanActive);
        // Seeing the stored MAC stops the scan, and the headband connects within two seconds.
        Headbands.advertise(Headbands.advert(mac, "Clear-07", Headbands.PAIRING, 0, 60));
        assertFalse(sdk.scanning.get());
        Headbands.idle(2000);
        assertEquals(1, sdk.state);
        assertTrue(sdk.contact);
        BleDevice headband = sdk.currentDevice;

        // Closing the device from its side drops the link and starts a new scan, and the same
        // advert reconnects it.
        headband.close();
        Headbands.idle(0);
        assertEquals(3, sdk.state);
        assertTrue(sdk.scanning.get());
        Headbands.advertise(Headbands.advert(mac, "Clear-07", Headbands.PAIRING, 0, 60));
        Headbands.idle(2000);
        assertEquals(1, sdk.state);
        assertTrue(sdk.contact);

        // A disconnect that the app asks for does not start the reconnect scan.
        sdk.cancelPendingConnect();
        Headbands.idle(2000);
        assertEquals(3, sdk.state);
        assertFalse(sdk.scanning.get());

        // When a stored MAC never advertises, the launch scan ends after 60 s and is marked
        // cancelled, and state stays -1.
        open("C0:FF:EE:00:00:08");
        assertTrue(sdk.scanning.get());
        Headbands.idle(60000);
        assertFalse(sdk.scanning.get());
        assertFalse(sdk.launchAutoScanActive);
        assertTrue(sdk.autoScanCancelled);
        assertEquals(-1, sdk.state);
    }

    @Test
    public void scanRules() throws Exception {
        sdk.startScan(false);
        assertTrue(sdk.scanning.get());
        // A timeout task built with the previous generation is stale and leaves the current scan
        // running; only the scan's own timeout, reached after 60 s, stops it.
        new app.ble.device.ScanTimeoutTask(sdk, sdk.scanGeneration - 1).run();
        assertTrue(sdk.scanning.get());
        Headbands.idle(60000);
        assertFalse(sdk.scanning.get());

        for (int i = 0; i < 3; i++) {
            sdk.startScan(false);
            assertTrue(sdk.scanning.get());
            sdk.stopScan();
        }
        // With Bluetooth reported as unsupported, the scan fails at once, neither flag shows
        // scanning, and the error message carries the code.
        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        sdk.startScan(false);
        assertFalse(sdk.scanning.get());
        assertFalse(app.ble.scan.BleScanManager.scanning);
        assertEquals("BLE error -65", nextError());

        // Support is restored, but this start comes right after the loop's three starts and the
        // failed one with no time passed, so it is refused with the too-frequent message instead
        // of running.
        org.robolectric.shadows.ShadowBluetoothAdapter.setIsBluetoothSupported(true);
        sdk.startScan(false);
        assertFalse(sdk.scanning.get());
        assertEquals("扫描过于频繁，请稍后再试", nextError());
    }
}
