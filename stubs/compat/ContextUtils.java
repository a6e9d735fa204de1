// Stand-in for AndroidX's ContextCompat: permission check and receiver registration.
package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;

public final class ContextUtils {
    private ContextUtils() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, flags);
        } else {
            // Flags are dropped here before API 33, but ContextCompat still keeps unexported
            // receivers private.
            context.registerReceiver(receiver, filter);
        }
    }
}
