/*
 * Activity result callback for a ClearDeviceComponent that branches on kind: 0 takes the
 * permission-request map, 1 the Bluetooth-enable result, and any other kind the return from app
 * settings. Each branch returns early when the owner's state is 1. Otherwise it starts the
 * component when its permissions or Bluetooth are in place, and shows a dialog or reports an error
 * when they are not.
 */
package app.cleardevice;

import alert.DialogParams;

import dialogs.MaterialDialogBuilder;

import app.util.StringFormat;

import android.os.Build;

import androidx.activity.result.ActivityResultCallback;

import com.calrovo.treeofmind.MainActivity;

import java.util.Map;

/** Handles the results of the permission, Bluetooth-enable and app settings requests. */
public final class PermissionResultHandler implements ActivityResultCallback<Object> {
    public final int kind;

    public final ClearDeviceComponent component;

    public PermissionResultHandler(ClearDeviceComponent owner, int kind) {
        this.kind = kind;
        this.component = owner;
    }

    @Override
    public final void onActivityResult(Object value) {
        switch (kind) {
            case 0 -> {
            Map<String, Boolean> result = (Map<String, Boolean>) value;
            ClearDeviceComponent owner = component;
            owner.permissionRequesting = false;
            MainActivity activity = owner.activity;
            // This is saved before any check and after PermissionDialogClickListener copied the
            // old value into blePermissionRequested, so the next request knows one already
            // happened.
            activity.getSharedPreferences("clear_device_permission_state", MainActivity.MODE_PRIVATE)
                    .edit().putBoolean("ble_permission_requested", true).apply();
            if (owner.state == 1) return;
            if (owner.hasPermissions()) {
                owner.start();
                return;
            }
            // A refusal after an earlier request that now counts as permanently denied goes to
            // showPermissionDialog; a first refusal shows the retry dialog below.
            if (owner.blePermissionRequested && owner.isPermissionPermanentlyDenied()) {
                owner.showPermissionDialog();
                return;
            }
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                // Android 12 (API S) and later ask for the nearby-devices permission and older
                // versions for location, and the message names whichever applies.
                String scanScope = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? "附近设备" : "位置信息";
                String permissionMessage = StringFormat.concat("扫描脑电设备需要", scanScope, "权限。");
                MaterialDialogBuilder builder = new MaterialDialogBuilder(activity);
                DialogParams params = builder.params;
                params.title = "未获得扫描权限";
                params.message = permissionMessage;
                params.cancelable = false;
                params.positiveText = "重新授权";
                params.positiveListener = new PermissionDialogClickListener(owner, 0);
                params.negativeText = "暂不使用";
                // Declining reports PERMISSION_DENIED with the same message text that the dialog
                // showed.
                params.negativeListener = new DenialClickListener(0, owner, permissionMessage);
                builder.createDialog().show();
            }
            }
            case 1 -> {
            ClearDeviceComponent owner = component;
            // The flag is cleared before the state check, so it is reset even when the branch
            // returns early.
            owner.enableRequested = false;
            if (owner.state == 1) return;
            if (owner.isBluetoothEnabled()) owner.start();
            else owner.reportError("BT_DISABLED", "蓝牙未开启，无法搜索脑电设备");
            }
            default -> {
            ClearDeviceComponent owner = component;
            if (owner.state == 1) return;
            if (owner.hasPermissions()) owner.start();
            else owner.showPermissionDialog();
            }
        }
    }
}
