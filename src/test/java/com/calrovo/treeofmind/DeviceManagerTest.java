/*
 * Tests the device picker that the page opens with the openDeviceManager command, using the
 * Headbands fakes for advertising and looper time. open relaunches the app in a fresh process with
 * the chosen BLE support, permission and adapter state, and subscribes a WsClient page to every
 * event, so errors surface as BLE_ERROR events that errorCode reads. The tests walk the picker
 * through scanning, connection failure and success, disconnect and teardown. They then cover the
 * permission and Bluetooth-enable branches and the rotation dialog behind the picker's action row.
 */
package com.calrovo.treeofmind;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import app.ble.core.BleDevice;
import app.cleardevice.ClearDeviceComponent;
import app.eeg.server.EegWebSocketManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import picker.DevicePickerDialog;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WsClient page;

    /**
     * Called more than once within a test; each call replaces controller, activity and page with a
     * new launch, so references taken before a call belong to the old activity.
     */
    private void open(boolean ble, boolean granted, boolean bluetoothOn) throws Exception {
        AppTestSupport.freshProcess();
        AppTestSupport.network(true);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        if (granted) {
            Headbands.grantBluetooth();
        }
        controller = AppTestSupport.launch();
        activity = controller.get();
        page = new WsClient(((EegWebSocketManager) activity.bridgeHost.manager).port);
        // Subscribing before any action means every event the app sends afterwards queues on this
        // client.
        page.subscribeAll();
    }

    private void openDeviceManager() throws Exception {
        page.command("openDeviceManager", "");
        assertEquals("true", page.result("openDeviceManager"));
        // Idling with no time advance runs the work that the command posts to the main looper, so
        // the picker or dialog exists when the caller looks for it.
        Headbands.idle(0);
    }

    private String errorCode() throws Exception {
        // Reads the next BLE_ERROR event and returns the code field of its payload.
        return page.event("BLE_ERROR").getAsJsonObject("payload").get("code").getAsString();
    }

    private DevicePickerDialog picker() {
        return activity.deviceComponent.dialog;
    }

    @Test
    public void openDeviceManagerListsAndConnectsAHeadband() throws Exception {
        open(true, true, true);
        openDeviceManager();
        ClearDeviceComponent component = activity.deviceComponent;
        assertTrue(picker().isShowing());
        // Opening the picker starts a scan right away, and the hint stays hidden while the scan
        // runs.
        assertTrue(component.sdk.scanning.get());
        assertEquals(View.GONE, picker().hintView.getVisibility());
        // Sixty seconds of looper time let the scan run out; the hint then shows, and the scan
        // button starts a new scan.
        Headbands.idle(60000);
        assertFalse(component.sdk.scanning.get());
        assertEquals(View.VISIBLE, picker().hintView.getVisibility());
        picker().scanButton.performClick();
        assertTrue(component.sdk.scanning.get());

        // One NORMAL advert and one PAIRING advert with different MACs give two rows in the list.
        Headbands.advertise(Headbands.advert("C0:FF:EE:00:01:01", "Clear-bad", Headbands.NORMAL, 0, 50));
        Headbands.advertise(Headbands.advert("C0:FF:EE:00:01:02", "Clear-good", Headbands.PAIRING, 0, 64));
        assertEquals(2, picker().adapter.getCount());

        // Dismissing and reopening while the scan still runs must not start another scan, which
        // the unchanged count of start times checks.
        int started = component.sdk.scanStartTimes.size();
        picker().dismiss();
        openDeviceManager();
        assertTrue(picker().isShowing());
        assertEquals(started, component.sdk.scanStartTimes.size());

        // Row 0 is the NORMAL headband, so the connect fails and the picker shows the
        // not-in-pairing-mode error instead of closing.
        shadowOf(picker().listView).performItemClick(0);
        Headbands.idle(1000);
        assertEquals(View.VISIBLE, picker().errorText.getVisibility());
        assertEquals("设备未处于配对模式。请长按设备电源键3秒进入配对模式后重新连接。", picker().errorText.getText().toString());

        picker().scanButton.performClick();
        assertTrue(component.sdk.scanning.get());
        // Only the PAIRING headband is advertised after the restart, so row 0 is now that device,
        // and the manager's sorted list must lead with the same object.
        Headbands.advertise(Headbands.advert("C0:FF:EE:00:01:02", "Clear-good", Headbands.PAIRING, 0, 64));
        BleDevice good = (BleDevice) picker().devices.get(0);
        shadowOf(picker().listView).performItemClick(0);
        assertEquals(good, component.sdk.getSortedDevices().get(0));
        // The dialog is kept in a local variable because a successful connect dismisses it, and
        // the check must look at that same instance.
        DevicePickerDialog shown = picker();
        Headbands.idle(1000);
        assertFalse(shown.isShowing());
        // state reads 1 once the link is up and 3 after the disconnect below, as these asserts
        // expect.
        assertEquals(1, component.sdk.state);

        openDeviceManager();
        String status = picker().statusView.getText().toString();
        // The status text must mention data ready, the 64% battery from the advert and the focus
        // reading; the whole text is passed as the message so that a failure shows it.
        assertTrue(status, status.contains("数据已就绪") && status.contains("电量 64%") && status.contains("专注"));
        picker().disconnectButton.performClick();
        Headbands.idle(1000);
        assertEquals(3, component.sdk.state);

        picker().scanButton.performClick();
        assertTrue(component.sdk.scanning.get());
        // Destroying the activity must stop the scan, mark the component destroyed and remove its
        // observer from the manager, so nothing keeps calling into the dead component.
        controller.pause().stop().destroy();
        assertTrue(component.destroyed);
        assertFalse(component.sdk.scanning.get());
        assertFalse(component.manager.stateObservers.contains(component.sdkObserver));
    }

    @Test
    public void permissionAndBluetoothBranches() throws Exception {
        // Without the BLE feature, opening the picker reports BLE_NOT_SUPPORTED through a
        // BLE_ERROR event.
        open(false, false, true);
        openDeviceManager();
        assertEquals("BLE_NOT_SUPPORTED", errorCode());

        open(true, false, true);
        openDeviceManager();
        // With permissions missing, opening the picker asks for them, scan permission first.
        // Granting them and delivering a result with both entries 0 (granted) opens the picker and
        // starts scanning.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, request.requestedPermissions[0]);
        Headbands.grantBluetooth();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        assertTrue(picker().isShowing());
        assertTrue(activity.deviceComponent.sdk.scanning.get());

        // A denial with rationale set to true counts as an ordinary denial: the "未获得扫描权限" dialog
        // shows, and its negative button ends in PERMISSION_DENIED. The shadow is taken once and
        // reused, because the later openings happen on this same activity.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true);
        shadowOf(packages).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, true);
        open(true, false, true);
        ShadowActivity shadow = shadowOf(activity);
        openDeviceManager();
        request = shadow.getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("未获得扫描权限", shadowOf(denied).getTitle().toString());
        denied.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Headbands.idle(0);
        assertEquals("PERMISSION_DENIED", errorCode());

        openDeviceManager();
        request = shadow.getLastRequestedPermission();
        // Clearing the rationale before delivering the denial makes it read as permanent, which
        // gives the "需要系统权限" dialog and PERMISSION_PERMANENTLY_DENIED.
        shadowOf(packages).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, false);
        shadowOf(packages).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT, false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        AlertDialog blocked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要系统权限", shadowOf(blocked).getTitle().toString());
        blocked.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Headbands.idle(0);
        assertEquals("PERMISSION_PERMANENTLY_DENIED", errorCode());

        // Once the denial is permanent, opening again goes straight to that dialog; its positive
        // button sends the user to this app's details screen in system settings.
        openDeviceManager();
        blocked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要系统权限", shadowOf(blocked).getTitle().toString());
        blocked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Headbands.idle(0);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.getAction());
        assertEquals("package:com.calrovo.treeofmind", settings.intent.getDataString());
        // The permissions are granted while the settings screen is open. The app rechecks them on
        // return even though the result is RESULT_CANCELED, so scanning starts and the picker
        // shows.
        Headbands.grantBluetooth();
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Headbands.idle(0);
        assertTrue(activity.deviceComponent.sdk.scanning.get());
        assertTrue(picker().isShowing());

        // With the adapter off, opening the picker asks the system to enable Bluetooth, and
        // cancelling that request yields BT_DISABLED.
        open(true, true, false);
        openDeviceManager();
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_CANCELED, null);
        assertEquals("BT_DISABLED", errorCode());
    }

    @Test
    public void actionRowOpensTheRotationPicker() throws Exception {
        open(true, true, true);
        openDeviceManager();
        // The title and subtitle carry the same text, and clicking the subtitle opens a rotation
        // dialog with four choices.
        assertEquals("屏幕方向", picker().titleView.getText().toString());
        assertEquals("屏幕方向", picker().subtitleView.getText().toString());
        picker().subtitleView.performClick();
        AlertDialog rotation = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(rotation);
        assertEquals("屏幕方向", shadowOf(rotation).getTitle().toString());
        assertEquals(4, rotation.getListView().getCount());
    }
}
