/*
 * Runs one of two actions on the host's activity, chosen by taskId. With 0 it restarts the device
 * component's SDK work when the SDK is idle and only refreshes the dialog when it is busy. If the
 * component is not initialized, it reports an initialization error instead. Any other taskId
 * clears the WebView's cache, history and form data, along with cookies and web storage.
 */
package app.eeg.server;

import component.ComponentRegistry;

import android.webkit.CookieManager;
import android.webkit.WebStorage;

import app.ble.device.BleDeviceManager;
import app.cleardevice.ClearDeviceComponent;
import app.ui.DeviceEventHandler;

import com.calrovo.treeofmind.MainActivity;

/**
 * SDK 重新初始化（taskId 为 0）或清理 WebView 数据（其他 taskId）
 */
public final class SdkResetTask implements Runnable {

    /**
     * 0 selects the SDK restart path; any other value selects WebView cleanup.
     */
    public final int taskId;

    public final DeviceEventHandler host;

    public SdkResetTask(DeviceEventHandler deviceEventHandler, int taskId) {
        this.taskId = taskId;
        this.host = deviceEventHandler;
    }

    @Override
    public final void run() {
        switch (taskId) {
            case 0:{
                ClearDeviceComponent clearDeviceComponent = host.activity.deviceComponent;
                // Nothing happens when the activity has no device component or the component is
                // destroyed.
                if (clearDeviceComponent != null) {
                    DeviceEventHandler deviceEventHandler = clearDeviceComponent.resultListener;
                    BleDeviceManager bleDeviceManager = clearDeviceComponent.sdk;
                    if (clearDeviceComponent.destroyed) {
                        return;
                    } // if
                    if (clearDeviceComponent.initialized) {
                        int sdkState = bleDeviceManager.state;
                        // An SDK state of -1 or 3 counts as idle; any other state, or an active
                        // scan, only shows and updates the dialog instead of restarting.
                        boolean idle = sdkState == -1 || sdkState == 3;
                        // SDK 忙碌或正在扫描时只刷新界面
                        if (!idle || bleDeviceManager.scanning.get()) {
                            clearDeviceComponent.showDialog();
                            clearDeviceComponent.updateDialog();
                            return;
                        } // if
                        // needsRefresh is set before destroyed and initialized are checked again,
                        // and state is set to 2 before start() runs.
                        clearDeviceComponent.needsRefresh = true;
                        if (clearDeviceComponent.destroyed) {
                            return;
                        } // if
                        if (clearDeviceComponent.initialized) {
                            clearDeviceComponent.state = 2;
                            clearDeviceComponent.start();
                            return;
                        } // if
                    } // if
                    // This is reached only when the component is not initialized. The SDK's
                    // initError becomes the error text, with a default when blank.
                    String exceptionMsg = bleDeviceManager.initError;
                    if ((exceptionMsg == null) || exceptionMsg.trim().isEmpty()) {
                        exceptionMsg = "Clear SDK 尚未初始化";
                    } // if
                    // The error goes to the component's resultListener with code 21 and the
                    // resolved message.
                    deviceEventHandler.handleDeviceError(new ComponentRegistry(21, "INITIALIZATION_FAILED", exceptionMsg));
                    return;
                } // if
                return;
            }
            // CookieManager and WebStorage are app-wide instances, so this branch clears cookies
            // and stored data for every WebView in the app, not just this activity's.
            default:{
                // 重置缓存
                MainActivity activity = host.activity;
                activity.webView.clearCache(true); // 清除缓存（包括文件缓存）
                activity.webView.clearHistory(); // 清除历史记录
                activity.webView.clearFormData(); // 清除表单数据

                 // 清 Cookies
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush(); // 立即写入存储
                 // 清 LocalStorage 和缓存的应用数据
                 WebStorage.getInstance().deleteAllData(); // 清除所有本地存储数据

            }
        }
    }
}
