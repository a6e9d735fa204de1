/*
 * Runnable with two modes, picked by constructor argument order. (manager, delay, device) makes a
 * scheduled reconnect, and (manager, device, long) makes the connect timeout. In timeout mode the
 * delayMillis field holds the connection token, because DeviceEventListener passes its token
 * there.
 */
package app.ble.device;

import app.ble.core.BleDevice;

import android.util.Log;

public final class ReconnectTask implements Runnable {
    public final int mode;
    public final BleDeviceManager manager;
    public final long delayMillis;
    public final BleDevice device;

    public ReconnectTask(BleDeviceManager manager, long delayMillis, BleDevice device) {
        mode = 0;
        this.manager = manager;
        this.delayMillis = delayMillis;
        this.device = device;
    }

    public ReconnectTask(BleDeviceManager manager, BleDevice device, long delayMillis) {
        mode = 1;
        this.manager = manager;
        this.device = device;
        this.delayMillis = delayMillis;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Scheduled reconnect attempt
                // Throws NullPointerException before the try if manager is null.
                manager.getClass();
                try {
                    // retries is counted before connecting, so the first run logs attempt 1.
                    manager.retries++;
                    Log.i("BleDeviceManager", "Reconnect attempt " + manager.retries + ", delay=" + delayMillis + "ms");
                    manager.connect(device, true);
                } catch (Throwable e) {
                    Log.e("BleDeviceManager", "Scheduled reconnect failed: " + e.getMessage());
                }
                return;
            }
            default: {
                // Connect timeout: the EEG stream did not become ready in time
                // Cleared unconditionally because this task has already fired.
                manager.connectTimeout = null;
                // The timeout acts only if the user has not disconnected, the connection is still
                // current and in state 1, and contact is off. It then calls keepConnection with a
                // message that the stream is not ready.
                if (!manager.userDisconnected && manager.isCurrentConnection(this.device, this.delayMillis) && manager.state == 1 && !manager.contact) {
                    manager.keepConnection("设备响应超时，脑电数据流尚未就绪");
                }
                return;
            }
        }
    }
}
