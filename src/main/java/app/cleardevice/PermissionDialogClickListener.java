/*
 * Dialog button handler for a ClearDeviceComponent: kind 0 requests the required permissions
 * again, and any other kind opens this app's details page in system settings through the
 * component's settings launcher.
 */
package app.cleardevice;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.calrovo.treeofmind.MainActivity;

/** Handles permission dialog buttons: requests the permissions again or opens the app settings. */
public final class PermissionDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public final ClearDeviceComponent session;

    public PermissionDialogClickListener(ClearDeviceComponent owner, int kind) {
        this.kind = kind;
        this.session = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0 -> {
            String[] permissions = ClearDeviceComponent.requiredPermissions();
            // With no permission to request, the component starts at once instead of launching an
            // empty request.
            if (permissions.length == 0) {
                session.start();
                return;
            }
            ClearDeviceComponent owner = session;
            // Marks a request as in flight and reads whether a request was made before, so the
            // result handler can treat a refusal after an earlier request differently from a first
            // one.
            owner.permissionRequesting = true;
            owner.blePermissionRequested =
                    owner.activity
                            .getSharedPreferences(
                                    "clear_device_permission_state", MainActivity.MODE_PRIVATE)
                            .getBoolean("ble_permission_requested", false);
            owner.permissionLauncher.launch(permissions);
            }
            default -> {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            ClearDeviceComponent owner = session;
            intent.setData(Uri.parse("package:" + owner.activity.getPackageName()));
            // A launch failure is reported as a permanent denial whose message asks the user to
            // grant access by hand.
            try {
                owner.settingsLauncher.launch(intent);
            } catch (Throwable e) {
                owner.reportError(
                        "PERMISSION_PERMANENTLY_DENIED", "无法打开应用设置，请手动完成授权");
            }
            }
        }
    }
}
