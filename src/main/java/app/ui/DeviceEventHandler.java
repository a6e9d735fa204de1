/*
 * Turns device callbacks into activity state and into snapshots sent through the shared
 * EegWebSocketManager instance. Errors store their message on the activity and go out as a
 * BLE_ERROR JSON object. Device info first rewrites the manager's JSON cache under a lock on that
 * cache, then sends three of its JSON strings. It also posts a PostLayoutTask on the UI thread
 * when data becomes ready.
 */
package app.ui;

import android.util.Log;

import com.calrovo.treeofmind.MainActivity;

import component.ComponentRegistry;

import device.DeviceInfo;

import app.eeg.server.DeviceJsonFormatter;
import app.eeg.server.EegWebSocketManager;

import event.EventType;

import org.json.JSONObject;

import tasks.PostLayoutTask;

/**
 * 设备事件处理器
 */
public final class DeviceEventHandler {

    public final MainActivity activity;

    public DeviceEventHandler(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * 设备错误回调
     */
    public void handleDeviceError(ComponentRegistry error) {
        // Both fields are cast to String, so a non-String value fails here, before the try block
        // below.
        String code = (String) error.code;
        String message = (String) error.message;
        this.activity.initError = message;
        Log.w("MainActivity", "Clear device error [" + code + "]: " + message);
        EegWebSocketManager manager =
                EegWebSocketManager.getInstance(this.activity.getApplicationContext());
        // A failure while building or sending the snapshot is logged and swallowed, so it does not
        // reach the caller.
        try {
            JSONObject obj = new JSONObject();
            obj.put("code", code);
            obj.put("message", message);
            manager.sendSnapshot(EventType.BLE_ERROR, obj.toString());
        } catch (Throwable e) {
            Log.w("EEGWebSocketManager", "Build device error failed", e);
        }
    }

    /**
     * 设备信息上报（设备信息、连接状态、设备列表）
     */
    public void handleDeviceInfo(DeviceInfo info) {
        EegWebSocketManager manager =
                EegWebSocketManager.getInstance(activity.getApplicationContext());
        DeviceJsonFormatter state = (DeviceJsonFormatter) manager.jsonCache;
        // The cache fields are written together under the cache's own lock, while the three sends
        // below read them after the lock is released.
        synchronized (state) {
            state.deviceState = info;
            state.connectedJson = DeviceJsonFormatter.connectionToJson(info);
            state.stateJson = DeviceJsonFormatter.stateToJson(info);
            state.dataReady = info.connectivity == 1 && info.streamsActive;
            state.devicesJson = DeviceJsonFormatter.devicesToJson(state.deviceList, info);
            // A null battery level leaves the last stored level in place.
            Integer level = info.batteryLevel;
            if (level != null) {
                state.batteryLevel = level;
            }
        }
        manager.sendSnapshot(EventType.DEVICE_INFO, ((DeviceJsonFormatter) manager.jsonCache).connectedJson);
        manager.sendSnapshot(EventType.CONNECTIVITY, ((DeviceJsonFormatter) manager.jsonCache).stateJson);
        manager.sendSnapshot(EventType.DEVICE_LIST, ((DeviceJsonFormatter) manager.jsonCache).devicesJson);
        boolean connected = info.connectivity == 1;
        boolean dataReady = connected && info.streamsActive;
        // Posts only on the rising edge. With lastDataReady false, a report of connectivity 1 with
        // active streams posts the task once; a second identical report finds lastDataReady true
        // and posts nothing.
        if (dataReady && !activity.lastDataReady) {
            this.activity.runOnUiThread(new PostLayoutTask(12, this));
        }
        activity.lastDataReady = dataReady;
    }

}
