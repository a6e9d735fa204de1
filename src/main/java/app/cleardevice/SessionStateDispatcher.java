/*
 * Routes device state callbacks by kind: kind 0 acts on a ClearDeviceComponent unless it is
 * destroyed, and any other kind repeats the call on every dispatcher in a BleDeviceManager's
 * stateObservers set, logging and skipping one that throws. For state, mode, change and active
 * callbacks, the component refreshes and hands a state rebuilt from the owner to its result
 * listener. Device-list, message and scanning callbacks update the open device dialog and the
 * websocket manager's shared JSON cache, and the device list is also sent out as a snapshot.
 */
package app.cleardevice;

import component.ComponentRegistry;

import app.ble.core.BleDevice;
import app.ble.core.DeviceInfo;

import device.DeviceEntry;
import app.eeg.server.DeviceJsonFormatter;
import app.eeg.server.EegWebSocketManager;
import app.ui.DeviceEventHandler;

import event.EventType;

import android.bluetooth.BluetoothDevice;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

/** Forwards device state callbacks to the component, or to every registered state observer. */
public final class SessionStateDispatcher {
    /**
     * 0 pairs with a ClearDeviceComponent target and any other value with a BleDeviceManager
     * target; the casts fail at call time if the pairing is wrong.
     */
    public final int kind;

    public final Object target;

    public SessionStateDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * The component branch rebuilds the whole state with buildState rather than reading the state
     * argument; observers in the default branch receive the argument unchanged.
     */
    public final void notifyState(int state) {
        switch (kind) {
            case 0 -> {
            ClearDeviceComponent owner = (ClearDeviceComponent) target;
            if (!owner.destroyed) {
                ClearDeviceComponent.refreshOnMainThread(owner);
                owner.resultListener.handleDeviceInfo(ClearDeviceComponent.buildState(owner));
            }
            }
            default -> {
            // The stateObservers set is iterated as a CopyOnWriteArraySet snapshot, so changes to
            // the set during delivery do not affect this loop.
            for (SessionStateDispatcher observer
                    : (CopyOnWriteArraySet<SessionStateDispatcher>) ((BleDeviceManager) target).stateObservers) {
                // Catching Throwable lets the remaining observers still be notified when one
                // fails.
                try {
                    observer.notifyState(state);
                } catch (Throwable e) {
                    Log.w("ClearDeviceSession", "State observer failed", e);
                }
            }
            }
        }
    }

    /**
     * Handled like notifyState: the component branch does not read the mode value and rebuilds
     * state from the owner instead.
     */
    public final void notifyMode(int mode) {
        switch (kind) {
            case 0 -> {
            ClearDeviceComponent owner = (ClearDeviceComponent) target;
            if (!owner.destroyed) {
                ClearDeviceComponent.refreshOnMainThread(owner);
                owner.resultListener.handleDeviceInfo(ClearDeviceComponent.buildState(owner));
            }
            }
            default -> {
            for (SessionStateDispatcher observer
                    : (CopyOnWriteArraySet<SessionStateDispatcher>) ((BleDeviceManager) target).stateObservers) {
                try {
                    observer.notifyMode(mode);
                } catch (Throwable e) {
                    Log.w("ClearDeviceSession", "State observer failed", e);
                }
            }
            }
        }
    }

    /**
     * The DeviceInfo and mode are forwarded to observers but ignored by the component branch,
     * which refreshes and rebuilds state like notifyState.
     */
    public final void notifyChange(DeviceInfo execution, int mode) {
        switch (kind) {
            case 0 -> {
            ClearDeviceComponent owner = (ClearDeviceComponent) target;
            if (!owner.destroyed) {
                ClearDeviceComponent.refreshOnMainThread(owner);
                owner.resultListener.handleDeviceInfo(ClearDeviceComponent.buildState(owner));
            }
            }
            default -> {
            for (SessionStateDispatcher observer
                    : (CopyOnWriteArraySet<SessionStateDispatcher>) ((BleDeviceManager) target).stateObservers) {
                try {
                    observer.notifyChange(execution, mode);
                } catch (Throwable e) {
                    Log.w("ClearDeviceSession", "State observer failed", e);
                }
            }
            }
        }
    }

    /**
     * The list is raw and each item is cast to BleDevice when converted, so an item of another
     * type fails with a ClassCastException.
     */
    public final void notifyDeviceList(ArrayList responder) {
        switch (kind) {
            case 0 -> {
            ClearDeviceComponent owner = (ClearDeviceComponent) target;
            if (!owner.destroyed) {
                // Only a showing dialog is updated: its devices field is replaced with the same
                // list object, then its adapter and list are refreshed.
                if (owner.dialog != null && owner.dialog.isShowing()) {
                    owner.dialog.devices = responder;
                    owner.dialog.adapter.notifyDataSetChanged();
                    owner.dialog.refreshList();
                }
                DeviceEventHandler listener = owner.resultListener;
                ArrayList entries = new ArrayList<>();
                BleDevice connected = owner.sdk.currentDevice;
                // Address of the connected device, used to mark it in the list.
                String connectedAddress;
                // The address stays null when no device is connected or when reading it throws,
                // and is empty when the connected device has no BluetoothDevice.
                if (connected != null) {
                    try {
                        BluetoothDevice device = connected.bluetoothDevice;
                        connectedAddress = device == null ? "" : device.getAddress();
                    } catch (Throwable e) {
                        connectedAddress = null;
                    }
                } else {
                    connectedAddress = null;
                }
                int size = responder.size();
                int index = 0;
                // Converts the devices in order and drops any for which buildDeviceInfo returns
                // null, so three scanned devices with one null result give two entries.
                while (index < size) {
                    Object item = responder.get(index);
                    index++;
                    DeviceEntry entry = ClearDeviceComponent.buildDeviceInfo((BleDevice) item, connectedAddress);
                    if (entry != null) {
                        entries.add(entry);
                    }
                }
                List readOnlyEntries = Collections.unmodifiableList(entries);
                EegWebSocketManager manager =
                        EegWebSocketManager.getInstance(listener.activity.getApplicationContext());
                DeviceJsonFormatter snapshotCache = (DeviceJsonFormatter) manager.jsonCache;
                // Holding the cache's lock keeps deviceList and devicesJson changed together, and
                // the list is copied into its own unmodifiable list so the cache holds a list
                // separate from entries.
                synchronized (snapshotCache) {
                    List deviceList;
                    if (readOnlyEntries == null) {
                        deviceList = Collections.EMPTY_LIST;
                    } else {
                        deviceList = Collections.unmodifiableList(new ArrayList<>(readOnlyEntries));
                    }
                    snapshotCache.deviceList = deviceList;
                    // The JSON combines the new list with the cache's current deviceState.
                    snapshotCache.devicesJson =
                            DeviceJsonFormatter.devicesToJson(deviceList, snapshotCache.deviceState);
                }
                // The snapshot is sent after the lock is released, reading devicesJson back from
                // the cache rather than using a local value.
                manager.sendSnapshot(EventType.DEVICE_LIST, ((DeviceJsonFormatter) manager.jsonCache).devicesJson);
            }
            }
            default -> {
            for (SessionStateDispatcher observer
                    : (CopyOnWriteArraySet<SessionStateDispatcher>) ((BleDeviceManager) target).stateObservers) {
                try {
                    observer.notifyDeviceList(responder);
                } catch (Throwable e) {
                    Log.w("ClearDeviceSession", "State observer failed", e);
                }
            }
            }
        }
    }

    /**
     * A null message shows a fixed fallback text in the dialog, while the error object passed to
     * handleDeviceError still carries the original message, null included.
     */
    public final void notifyMessage(String message) {
        switch (kind) {
            case 0 -> {
            ClearDeviceComponent owner = (ClearDeviceComponent) target;
            if (!owner.destroyed) {
                if (owner.dialog != null && owner.dialog.isShowing()) {
                    owner.dialog.errorText.setText(
                            message == null ? "设备操作失败，请重试" : message);
                    owner.dialog.errorText.setVisibility(View.VISIBLE);
                }
                // The error is built with 21 and BLE_ERROR as its first two arguments, the same
                // for every message.
                owner.resultListener.handleDeviceError(new ComponentRegistry(
                        21,
                        "BLE_ERROR",
                        message));
            }
            }
            default -> {
            for (SessionStateDispatcher observer
                    : (CopyOnWriteArraySet<SessionStateDispatcher>) ((BleDeviceManager) target).stateObservers) {
                try {
                    observer.notifyMessage(message);
                } catch (Throwable e) {
                    Log.w("ClearDeviceSession", "State observer failed", e);
                }
            }
            }
        }
    }

    /**
     * Updates the dialog first and then records the flag in the cache; no snapshot is sent from
     * here.
     */
    public final void notifyScanning(boolean scanning) {
        switch (kind) {
            case 0 -> {
            ClearDeviceComponent owner = (ClearDeviceComponent) target;
            if (!owner.destroyed) {
                owner.updateDialogState();
                DeviceJsonFormatter snapshotCache =
                        (DeviceJsonFormatter) EegWebSocketManager.getInstance(
                                        owner.resultListener.activity.getApplicationContext())
                                .jsonCache;
                // Records the scanning flag in the shared cache used for later snapshots.
                snapshotCache.scanning = scanning;
            }
            }
            default -> {
            for (SessionStateDispatcher observer
                    : (CopyOnWriteArraySet<SessionStateDispatcher>) ((BleDeviceManager) target).stateObservers) {
                try {
                    observer.notifyScanning(scanning);
                } catch (Throwable e) {
                    Log.w("ClearDeviceSession", "State observer failed", e);
                }
            }
            }
        }
    }

    /**
     * Handled like notifyState: the contact flag goes only to observers, and the component branch
     * rebuilds state from the owner.
     */
    public final void notifyActive(boolean contactActive) {
        switch (kind) {
            case 0 -> {
            ClearDeviceComponent owner = (ClearDeviceComponent) target;
            if (!owner.destroyed) {
                ClearDeviceComponent.refreshOnMainThread(owner);
                owner.resultListener.handleDeviceInfo(ClearDeviceComponent.buildState(owner));
            }
            }
            default -> {
            for (SessionStateDispatcher observer
                    : (CopyOnWriteArraySet<SessionStateDispatcher>) ((BleDeviceManager) target).stateObservers) {
                try {
                    observer.notifyActive(contactActive);
                } catch (Throwable e) {
                    Log.w("ClearDeviceSession", "State observer failed", e);
                }
            }
            }
        }
    }
}
