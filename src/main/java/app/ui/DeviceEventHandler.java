package app.ui;

import android.util.Log;

import com.calrovo.treeofmind.MainActivity;

import component.ComponentRegistry;

import device.DeviceInfo;

import app.eeg.server.DeviceJsonFormatter;
import app.eeg.server.EegWebSocketManager;

import event.EventType;

import org.json.JSONObject;

import task.PostLayoutTask;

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
        String code = (String) error.code;
        String message = (String) error.message;
        // Keeps the last error message on the activity before it is reported.
        this.activity.initError = message;
        Log.w("MainActivity", "Clear device error [" + code + "]: " + message);
        EegWebSocketManager manager =
                EegWebSocketManager.getInstance(this.activity.getApplicationContext());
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
        DeviceJsonFormatter state = (DeviceJsonFormatter) manager.state;
        // All derived JSON is rebuilt under the state lock, so a reader holding the lock sees
        // either all old or all new device data.
        synchronized (state) {
            state.lastInfo = info;
            state.deviceInfoJson = DeviceJsonFormatter.buildDeviceInfo(info);
            state.connectivityJson = DeviceJsonFormatter.buildConnectivity(info);
            state.dataReady = info.connectionState == 1 && info.ready;
            state.deviceListJson = DeviceJsonFormatter.buildDeviceList(state.devices, info);
            Integer level = info.level;
            // A null level keeps the last known level.
            if (level != null) {
                state.level = level;
            }
        }
        manager.sendSnapshot(EventType.DEVICE_INFO, ((DeviceJsonFormatter) manager.state).deviceInfoJson);
        manager.sendSnapshot(EventType.CONNECTIVITY, ((DeviceJsonFormatter) manager.state).connectivityJson);
        manager.sendSnapshot(EventType.DEVICE_LIST, ((DeviceJsonFormatter) manager.state).deviceListJson);
        boolean connected = info.connectionState == 1;
        boolean dataReady = connected && info.ready;
        // Posts the task only on the change from not ready to ready, not on every report while
        // ready.
        if (dataReady && !activity.pendingFlag) {
            this.activity.runOnUiThread(new PostLayoutTask(12, this));
        }
        // Remembers readiness for the next report, so a disconnect arms the task again.
        activity.pendingFlag = dataReady;
    }

}
