/*
 * Runs the WebSocket endpoint of the EEG bridge on top of the base WebSocketServer. Each upgrade
 * request creates an EegWebSocketConnection, which stays in connections until it closes and reads
 * the shared device state, main-thread handler and Gson encoder from this server. broadcast pushes
 * one encoded event to every open connection subscribed to its type, and
 * queryBluetoothManagerState answers the checkBluetoothState command.
 */
package app.eeg.server;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import compat.ContextUtils;
import app.ui.DeviceEventHandler;
import event.BridgeMessage;
import com.google.gson.Gson;
import fi.iki.elonen.NanoHTTPD;
import websocket.HandshakeResponse;
import websocket.WebSocketServer;

import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * WebSocket server that pushes EEG device events to subscribed connections.
 */
public final class EegWebSocketServer extends WebSocketServer {

    public final Context context;
    public final DeviceJsonFormatter deviceState;
    /**
     * Copy-on-write, so broadcast iterates a snapshot and a connection removing itself in close
     * does not disturb the loop.
     */
    public final CopyOnWriteArraySet<EegWebSocketConnection> connections = new CopyOnWriteArraySet<EegWebSocketConnection>();
    /**
     * Volatile so that a handler set later from another thread is seen by connections handling
     * commands.
     */
    public volatile DeviceEventHandler deviceEventHandler;

    public final Handler handler;
    public final Gson encoder;

    public EegWebSocketServer(int port, Context context, DeviceJsonFormatter deviceState,
                              DeviceEventHandler deviceEventHandler) {
        super(port);
        // Tasks posted by connections run on the Android main thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.encoder = new Gson();
        this.context = context;
        this.deviceState = deviceState;
        this.deviceEventHandler = deviceEventHandler;
    }

    /**
     * A WebSocket upgrade: a new connection joins connections and answers the handshake.
     */
    @Override
    protected HandshakeResponse openWebSocket(NanoHTTPD.IHTTPSession request) {
        EegWebSocketConnection connection = new EegWebSocketConnection(this, request);
        // The connection is registered before its state becomes open, so broadcast skips it until
        // then.
        connections.add(connection);
        return connection.handshake;
    }

    /**
     * Sends the event to every open connection subscribed to its type.
     */
    public void broadcast(BridgeMessage message) {
        // Encoded once and reused for every recipient.
        String json = encoder.toJson(message);
        String eventName = message.type().name();
        for (EegWebSocketConnection conn : connections) {
            try {
                // The set holds EventType names, so the enum name matches what subscribe stored.
                if (conn.state == 3 /* OPEN */ && conn.subscriptions.contains(eventName)) {
                    conn.send(json);
                }
            } catch (Throwable t) {
                // A failed send to one connection is logged and does not stop delivery to the
                // others.
                Log.w("EEGWebSocketServer", "Broadcast failed: " + t.getMessage());
            }
        }
    }

    /**
     * Reports BLE support, adapter state and granted Bluetooth permissions as JSON.
     */
    String queryBluetoothManagerState() {
        // Returned unchanged if any lookup throws, so callers always get valid JSON.
        String result = "{\"bleSupported\":false,\"bluetoothEnabled\":false,\"permissionsGranted\":false,\"managedByDeviceManager\":true}";
        try {
            BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            // A missing Bluetooth service or adapter reports BLE as unsupported and disabled.
            BluetoothAdapter adapter = bm != null ? bm.getAdapter() : null;
            boolean bluetoothEnabled = false;
            if (adapter != null) {
                try {
                    bluetoothEnabled = adapter.isEnabled();
                } catch (SecurityException ignored) {
                    bluetoothEnabled = false;
                }
            }

            // From API 31 both scan and connect permissions are required; earlier versions check
            // fine location, and 0 is the granted value.
            boolean permissionsGranted = Build.VERSION.SDK_INT >= 31
                    ? ContextUtils.checkSelfPermission(context, "android.permission.BLUETOOTH_SCAN") == 0
                            && ContextUtils.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == 0
                    : ContextUtils.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0;

            JSONObject stateJson = new JSONObject();
            stateJson.put("bleSupported", adapter != null);
            stateJson.put("bluetoothEnabled", bluetoothEnabled);
            stateJson.put("permissionsGranted", permissionsGranted);
            stateJson.put("managedByDeviceManager", true);
            result = stateJson.toString();
        } catch (Throwable t) {
            // fall back to the all-false state
        }
        return result;
    }
}
