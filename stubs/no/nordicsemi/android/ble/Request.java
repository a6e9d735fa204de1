// Stand-in for a request of Nordic's BLE library (kind 3: disconnect). It completes on the
// stand-in headband's link: enqueue() posts it to the main thread, where the link drops and the
// success callback runs.
package no.nordicsemi.android.ble;

import android.os.Handler;
import android.os.Looper;

import app.ble.core.BleDevice;
import app.ble.scan.DisconnectCallback;

public final class Request {
    public final int kind;
    public BleDevice target;
    public DisconnectCallback successCallback;

    public Request(int kind) {
        this.kind = kind;
    }

    public Request setRequestHandler(BleDevice manager) {
        this.target = manager;
        return this;
    }

    public void enqueue() {
        new Handler(Looper.getMainLooper()).post(() -> {
            target.setConnectionState(3);
            if (successCallback != null) {
                successCallback.onRequestCompleted();
            }
        });
    }
}
