// Stand-in for a request of Nordic's BLE library (kind 3: disconnect). It completes on the
// stand-in headband's link: f() enqueues it on the main thread, where the link drops and the done
// callback e runs.
package no.nordicsemi.android.ble;

import android.os.Handler;
import android.os.Looper;

import app.ble.core.BleDevice;
import app.ble.scan.DisconnectCallback;

public final class p_2 {
    public final int kind;
    public BleDevice target;
    public DisconnectCallback e;

    public p_2(int kind) {
        this.kind = kind;
    }

    public p_2 g(BleDevice manager) {
        this.target = manager;
        return this;
    }

    public void f() {
        new Handler(Looper.getMainLooper()).post(() -> {
            target.setConnectionState(3);
            if (e != null) {
                e.a();
            }
        });
    }
}
