// Stand-in for AndroidX's ActivityResultLauncher: permission and activity results reach the
// registered callback (a Map of permission to grant, or an ActivityResult).
package launcher;

import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import contract.ResultContract;

import g.AppCompatBaseActivity;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ResultLauncher {
    private final AppCompatBaseActivity activity;
    private final ResultContract contract;
    private final ActivityResultCallback<Object> callback;
    private final int requestCode;

    public ResultLauncher(AppCompatBaseActivity activity, ResultContract contract, ActivityResultCallback<Object> callback, int requestCode) {
        this.activity = activity;
        this.contract = contract;
        this.callback = callback;
        this.requestCode = requestCode;
    }

    public void launch(Object input) {
        if (contract.kind == 1) {
            activity.requestPermissions((String[]) input, requestCode);
        } else {
            activity.startActivityForResult((Intent) input, requestCode);
        }
    }

    public void unregister() {
        activity.removeLauncher(requestCode);
    }

    public void deliverPermissions(String[] permissions, int[] grantResults) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (int i = 0; i < permissions.length; i++) {
            // A permission without a grant result maps to false here; AndroidX's permissions
            // contract leaves it out of the map.
            result.put(permissions[i], i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED);
        }
        callback.onActivityResult(result);
    }

    public void deliverResult(int resultCode, Intent data) {
        callback.onActivityResult(new ActivityResult(resultCode, data));
    }
}
