// Stand-in for the headband SDK's device (a device, not rebuilt: no GATT). It answers each command
// from its own state, reports connectivity 0 then 1 on connect and 3 on close, sends its details
// and battery once connected, and while the stream runs sends EEG, band powers, attention,
// meditation and contact values that it computes from a signal it synthesizes.
// Advertised manufacturer data (id 21058): byte 0 is the mode (1 pairing, 2 normal), byte 1 is 1
// when the headband holds a pairing made elsewhere, byte 2 is the battery level.
package app.ble.core;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.ble.error.BleError;
import app.ble.scan.EmptyCallback;
import app.ble.scan.GattConnection;
import app.eeg.BrainWave;
import app.ui.BrainEventAdapter;

import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import tech.brainco.clearsdk.ClearNative;

public class BleDevice {
    /** Headbands that this app paired, by MAC: the headband's own memory of the pairing. */
    private static final Map<String, Boolean> PAIRED_HERE = new ConcurrentHashMap<>();
    private static final AtomicInteger HANDLES = new AtomicInteger();
    private static final int SAMPLE_RATE = 256;
    private static final long PACKET_MS = 250L;

    public final BluetoothDevice bluetoothDevice;
    public volatile BrainEventAdapter listener = new EmptyCallback();
    public volatile int connectionState = 3;
    public DeviceStatus status = new DeviceStatus();
    public GattConnection gatt;
    public final byte[] manufacturerData;
    public final int rssi;
    private final int handle = HANDLES.incrementAndGet();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Random noise;
    private boolean streaming;
    private long sequence;
    private int contact = -1;

    public BleDevice(BluetoothDevice bluetoothDevice, byte[] manufacturerData, int rssi) {
        this.bluetoothDevice = bluetoothDevice;
        this.manufacturerData = manufacturerData == null ? new byte[0] : manufacturerData;
        this.rssi = rssi;
        this.noise = new Random(bluetoothDevice.getAddress().hashCode());
    }

    private int mfr(int index) {
        return index < manufacturerData.length ? manufacturerData[index] & 0xff : 0;
    }

    public boolean isInPairingMode() {
        return mfr(0) == 1;
    }

    public boolean isInNormalMode() {
        return mfr(0) == 2;
    }

    public int getHandle() {
        return handle;
    }

    public void connect(Context context) {
        if (connectionState != 3) {
            throw new IllegalStateException("already connected");
        }
        setConnectionState(0);
        handler.post(() -> {
            if (connectionState != 0) return;
            gatt = new GattConnection(this);
            setConnectionState(1);
            if (connectionState != 1) return;
            listener.onDeviceInfo(new DeviceInfo("1." + (handle % 10) + ".0", "Clear-" + (mfr(0) == 1 ? "P" : "N")));
            listener.onBatteryLevel(mfr(2) > 0 ? Math.min(100, mfr(2)) : 50 + Math.abs(bluetoothDevice.getAddress().hashCode()) % 50);
        });
    }

    /** Drops the link: the stream stops and the listener hears connectivity 3. */
    public void close() {
        streaming = false;
        gatt = null;
        if (connectionState != 3) {
            setConnectionState(3);
        }
    }

    public void setConnectionState(int state) {
        if (state == 3) {
            streaming = false;
            gatt = null;
        }
        connectionState = state;
        status.connectionState = state;
        listener.onConnectivityChanged(state);
    }

    /** True when the link can take a command; otherwise the callback hears why not. */
    public boolean registerCallback(ResultCallback callback) {
        if (connectionState == 1) {
            return true;
        }
        handler.post(() -> callback.onResult(new BleError(-3, "设备未连接")));
        return false;
    }

    public void sendCommand(PointerByReference ref, int length, int msgId, ResultCallback callback) {
        ByteBuffer packet = ByteBuffer.wrap(ref.getValue().getByteArray(0, length));
        int command = packet.get();
        int packetId = packet.getInt();
        BleError error = packetId != msgId ? new BleError(-2, "消息编号不符") : answer(command, packet.getInt());
        handler.post(() -> callback.onResult(error));
    }

    private BleError answer(int command, int packetHandle) {
        if (connectionState != 1) {
            return new BleError(-3, "设备未连接");
        }
        String mac = bluetoothDevice.getAddress();
        switch (command) {
            case ClearNative.CMD_START_STREAM:
                if (!streaming) {
                    streaming = true;
                    handler.postDelayed(this::sendPacket, PACKET_MS);
                }
                return null;
            case ClearNative.CMD_STOP_STREAM:
                streaming = false;
                return null;
            case ClearNative.CMD_PAIR:
                if (packetHandle != handle) return new BleError(2, "设备句柄无效");
                if (!isInPairingMode()) return new BleError(3, "设备未处于配对模式");
                PAIRED_HERE.put(mac, true);
                return null;
            case ClearNative.CMD_VALIDATE_PAIR:
                if (packetHandle != handle) return new BleError(2, "设备句柄无效");
                if (PAIRED_HERE.containsKey(mac)) return null;
                return mfr(1) == 1 ? new BleError(4, "配对信息无效") : new BleError(3, "设备尚未配对");
            default:
                return new BleError(1, "未知命令 " + command);
        }
    }

    /** One packet of synthesized EEG and what is computed from it. */
    private void sendPacket() {
        if (!streaming || connectionState != 1) {
            return;
        }
        int count = (int) (SAMPLE_RATE * PACKET_MS / 1000);
        float[] samples = new float[count];
        double drift = Math.sin(sequence / 20.0);
        for (int i = 0; i < count; i++) {
            double t = (sequence * count + i) / (double) SAMPLE_RATE;
            samples[i] = (float) (20 * (1 + 0.5 * drift) * Math.sin(2 * Math.PI * 10 * t)
                    + 12 * (1 - 0.5 * drift) * Math.sin(2 * Math.PI * 20 * t)
                    + 8 * Math.sin(2 * Math.PI * 6 * t) + 15 * Math.sin(2 * Math.PI * 2 * t)
                    + 4 * Math.sin(2 * Math.PI * 40 * t) + noise.nextGaussian() * 3);
        }
        float delta = power(samples, 2), theta = power(samples, 6), alpha = power(samples, 10);
        float lowBeta = power(samples, 15), highBeta = power(samples, 20), gamma = power(samples, 40);
        float total = theta + alpha + lowBeta + highBeta;
        double amplitude = 0;
        for (float sample : samples) amplitude = Math.max(amplitude, Math.abs(sample));
        int newContact = amplitude > 5 && amplitude < 500 ? 1 : 0;
        sequence++;
        if (newContact != contact) {
            contact = newContact;
            listener.onContactStateChanged(contact);
        }
        listener.onEegData(new EegData(SAMPLE_RATE, sequence, samples));
        listener.onBrainWave(new BrainWave(delta, theta, alpha, lowBeta, highBeta, gamma));
        listener.onAttention(100f * (lowBeta + highBeta) / total);
        listener.onMeditation(100f * (alpha + theta) / total);
        handler.postDelayed(this::sendPacket, PACKET_MS);
    }

    /** The power of one frequency in the samples (Goertzel). */
    private static float power(float[] samples, double frequency) {
        double coefficient = 2 * Math.cos(2 * Math.PI * frequency / SAMPLE_RATE);
        double previous = 0, beforePrevious = 0;
        for (float sample : samples) {
            double current = sample + coefficient * previous - beforePrevious;
            beforePrevious = previous;
            previous = current;
        }
        return (float) ((previous * previous + beforePrevious * beforePrevious - coefficient * previous * beforePrevious)
                / samples.length);
    }

    public void refreshState() {
        status.connectionState = connectionState;
    }

    public void refreshSignal() {
        status.rssi = rssi;
    }
}
