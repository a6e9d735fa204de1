/*
 * Converts a device's connection snapshot and its scan list into JSON strings for the EEG server,
 * and holds cached copies of such strings. Each static method reads a device.DeviceInfo, plus a
 * List of device.DeviceEntry for the list, and builds an org.json object or array. It returns that
 * object's text. If anything throws during the build, the method returns a fixed fallback string
 * instead. The instance fields are volatile caches, and EegWebSocketManager's constructor seeds
 * stateJson, connectedJson, devicesJson and deviceList with defaults.
 */
package app.eeg.server;

import app.ble.core.DeviceInfo;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DeviceJsonFormatter {

    /**
     * Volatile so a write on one thread is seen by readers on others; the manager seeds stateJson
     * with a default that has the same keys stateToJson produces.
     */
    public volatile String stateJson;
    public volatile String connectedJson;
    public volatile Integer batteryLevel;
    public volatile boolean scanning;
    public volatile String devicesJson;
    public device.DeviceInfo deviceState;
    public List deviceList;
    public volatile boolean dataReady;
    public volatile Integer contactState;

    /**
     * 将设备状态信息转换为 JSON 字符串
     *
     * @return JSON 格式的状态字符串，转换失败时返回 {"state":-1,"stateName":"UNKNOWN"}
     */
    public static String stateToJson(device.DeviceInfo infoObject) {
        try {
            // connectivity and streamsActive are read once up front; a null infoObject throws here
            // and the catch returns the fallback string.
            int physicalConnectivity = infoObject.connectivity;
            boolean streamState = infoObject.streamsActive;
            int outputState = physicalConnectivity;
            // The reported state turns a physical 1 (CONNECTED) into 0 (CONNECTING) until streams
            // are active; e.g. connectivity 1 with streamsActive false gives state 0 "CONNECTING"
            // but physicalState 1.
            if (physicalConnectivity == 1 && !streamState) {
                outputState = 0;
            } // if

            String stateName;
            switch (outputState) {
                case 0: {
                    stateName = "CONNECTING";
                    break;
                }
                case 1: {
                    stateName = "CONNECTED";
                    break;
                }
                case 2: {
                    stateName = "DISCONNECTING";
                    break;
                }
                case 3: {
                    stateName = "DISCONNECTED";
                    break;
                }
                default: {
                    stateName = "UNKNOWN";
                    break;
                }
            } // switch

            // 构建JSON对象
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("state", outputState);
            jsonObj.put("stateName", stateName);
            // physicalState carries the raw connectivity, so a client can tell a downgraded 0 from
            // a real 0.
            jsonObj.put("physicalState", physicalConnectivity);

            // The same mapping is applied to the raw value; stateName is reused because the first
            // name has already been stored under "stateName".
            switch (physicalConnectivity) {
                case 0: {
                    stateName = "CONNECTING";
                    break;
                }
                case 1: {
                    stateName = "CONNECTED";
                    break;
                }
                case 2: {
                    stateName = "DISCONNECTING";
                    break;
                }
                case 3: {
                    stateName = "DISCONNECTED";
                    break;
                }
                default: {
                    stateName = "UNKNOWN";
                    break;
                }
            } // switch

            jsonObj.put("physicalStateName", stateName);
            jsonObj.put("streamsActive", streamState);
            // dataReady is true only for connectivity 1 with active streams, which is exactly the
            // case where no downgrade happened.
            jsonObj.put("dataReady", (physicalConnectivity == 1) && streamState);
            return jsonObj.toString();
        } catch (Throwable ignored) {
            // 异常情况
            return "{\"state\":-1,\"stateName\":\"UNKNOWN\"}";
        }
    }

    /**
     * 将连接信息转换为 JSON 字符串
     *
     * @return JSON 格式的连接信息字符串，转换失败时返回 {"connected":false}
     */
    public static String connectionToJson(device.DeviceInfo deviceInfo) {
        try {
            // 构建JSON对象
            JSONObject infoJson = new JSONObject();
            // connected is true only for connectivity 1, whatever streamsActive is; the raw
            // connectivity and stream flag are sent next to it.
            int connectivityState = deviceInfo.connectivity;
            boolean streamState = deviceInfo.streamsActive;
            infoJson.put("connected", connectivityState == 1);
            infoJson.put("connectivity", connectivityState);
            infoJson.put("streamsActive", streamState);

            // 设备信息
            String deviceName = null;
            String deviceMac = null;
            device.DeviceEntry deviceIdentityObject = deviceInfo.device;
            if (deviceIdentityObject != null) {
                deviceName = deviceIdentityObject.name;
                deviceMac = deviceIdentityObject.mac;
            } // if
            // A missing device entry or missing name or mac becomes JSON null, so these keys stay
            // present in the output.
            infoJson.put("name", (deviceName != null) ? deviceName : JSONObject.NULL);
            infoJson.put("mac", (deviceMac != null) ? deviceMac : JSONObject.NULL);

            String firmwareVersion = null;
            String modelNumber = null;
            DeviceInfo deviceInfoObject = deviceInfo.details;
            if (deviceInfoObject != null) {
                // If these fields hold non-String values the cast throws, and the whole call
                // returns the {"connected":false} fallback.
                firmwareVersion = (String) deviceInfoObject.firmwareRevision;
                modelNumber = (String) deviceInfoObject.modelNumber;
            } // if
            infoJson.put("firmwareRevision", (firmwareVersion != null) ? firmwareVersion : JSONObject.NULL);
            infoJson.put("modelNumber", (modelNumber != null) ? modelNumber : JSONObject.NULL);

            // 电池电量
            Integer batteryLevel = deviceInfo.batteryLevel;

            // This goes through put(String, Object), which in org.json removes the key for a null
            // value, so an unknown level leaves batteryLevel out.
            infoJson.put("batteryLevel", batteryLevel);
            return infoJson.toString();
        } catch (Throwable ignored) {
            // 异常情况
            return "{\"connected\":false}";
        }
    }

    /**
     * 将设备列表转换为 JSON 字符串
     *
     * @return JSON 格式的设备列表字符串，转换失败时返回 []
     */
    public static String devicesToJson(List deviceList, device.DeviceInfo infoObject) {
        try {
            // 构建JSON数组
            JSONArray jsonArray = new JSONArray();

            // 当前连接的MAC
            String connectedMac = null;
            boolean connectivityStatus = false;
            // Only the device named in infoObject can be marked connected, and only while its
            // connectivity is 1; a null infoObject leaves every entry unconnected.
            if ((infoObject != null) && infoObject.device != null) {
                connectedMac = infoObject.device.mac;
                if (infoObject.connectivity == 1) {
                    connectivityStatus = true;
                } // if
            } // if

            // 遍历设备列表
            Iterator iterator = deviceList.iterator();
            for (; iterator.hasNext(); ) {
                // A non-DeviceEntry element throws here and the result becomes [] rather than a
                // partial list; a null deviceList gives [] as well.
                device.DeviceEntry clearDeviceObject = (device.DeviceEntry) iterator.next();
                JSONObject singleDeviceMap = new JSONObject();
                String deviceMac = clearDeviceObject.mac;
                String deviceName = clearDeviceObject.name;
                // The display name falls back to the MAC, then to a fixed placeholder; e.g. an
                // empty name with a null mac gives the placeholder as name and "" as mac.
                if ((deviceName == null) || deviceName.isEmpty()) {
                    singleDeviceMap.put("name", ((deviceMac != null) ? deviceMac : "未知设备"));
                } else {
                    singleDeviceMap.put("name", deviceName);
                } // else
                singleDeviceMap.put("mac", ((deviceMac != null) ? deviceMac : ""));
                // Entries match by exact, case-sensitive string equality of MACs; an entry with a
                // null mac is never marked connected.
                singleDeviceMap.put("connected", connectivityStatus && (deviceMac != null) && deviceMac.equals(connectedMac));
                jsonArray.put(singleDeviceMap);
            } // for

            return jsonArray.toString();
        } catch (Throwable ignored) {
            // 异常情况
            return "[]";
        }
    }
}
