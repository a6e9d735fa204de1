/*
 * Routes EEG data callbacks two ways, chosen by kind. Kind 0 wraps a ClearDeviceComponent and,
 * unless it is destroyed, turns each value into an event dispatched on its event listener's
 * activity. Any other kind wraps a BleDeviceManager and repeats the call on every dispatcher in
 * its adapterObservers set. An observer that throws is logged and skipped, so the rest still get
 * the value.
 */
package app.cleardevice;

import app.eeg.BrainWave;

import app.ble.core.EegData;

import app.eeg.server.DeviceJsonFormatter;
import app.eeg.server.EegWebSocketManager;
import app.ui.DeviceEventHandler;

import event.EventType;

import android.util.Log;

import com.calrovo.treeofmind.MainActivity;

import java.util.concurrent.CopyOnWriteArraySet;

/** Forwards device data callbacks to the component, or to every registered data observer. */
public final class SessionDataDispatcher {
    /**
     * 0 means target is a ClearDeviceComponent. Any other value means target is a BleDeviceManager
     * whose adapterObservers set holds SessionDataDispatcher instances, and a wrong pairing fails
     * with a ClassCastException at call time.
     */
    public final int kind;

    public final Object target;

    public SessionDataDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Sends the attention value rounded with Math.round, so 42.5f becomes 43 and 42.4f becomes 42;
     * meditation is rounded the same way.
     */
    public final void notifyAttention(float value) {
        switch (kind) {
            case 0 -> {
            ClearDeviceComponent owner = (ClearDeviceComponent) target;
            if (!owner.destroyed) {
                // Attention and meditation are the only data callbacks that also call
                // refreshOnMainThread on the owner before dispatching.
                ClearDeviceComponent.refreshOnMainThread(owner);
                MainActivity.dispatchEvent(owner.eventListener.activity, EventType.ATTENTION, Math.round(value));
            }
            }
            default -> {
            // Iterating a CopyOnWriteArraySet walks a snapshot of the set, so observers added or
            // removed during delivery do not break the loop.
            for (SessionDataDispatcher observer
                    : (CopyOnWriteArraySet<SessionDataDispatcher>) ((BleDeviceManager) target).adapterObservers) {
                // Catching Throwable keeps one failing observer from stopping delivery to the
                // others or escaping to the caller.
                try {
                    observer.notifyAttention(value);
                } catch (Throwable e) {
                    Log.w("ClearDeviceSession", "Data observer failed", e);
                }
            }
            }
        }
    }

    /**
     * Passes the BrainWave sample through unchanged as a BRAINWAVE event.
     */
    public final void notifyBrainwave(BrainWave sample) {
        switch (kind) {
            case 0 -> {
            ClearDeviceComponent owner = (ClearDeviceComponent) target;
            if (!owner.destroyed) {
                MainActivity.dispatchEvent(owner.eventListener.activity, EventType.BRAINWAVE, sample);
            }
            }
            default -> {
            for (SessionDataDispatcher observer
                    : (CopyOnWriteArraySet<SessionDataDispatcher>) ((BleDeviceManager) target).adapterObservers) {
                try {
                    observer.notifyBrainwave(sample);
                } catch (Throwable e) {
                    Log.w("ClearDeviceSession", "Data observer failed", e);
                }
            }
            }
        }
    }

    public final void notifyContactState(int contactState) {
        switch (kind) {
            case 0 -> {
            ClearDeviceComponent owner = (ClearDeviceComponent) target;
            if (!owner.destroyed) {
                DeviceEventHandler listener = owner.eventListener;
                // The contact state is written into the websocket manager's shared JSON cache
                // before the event is dispatched, so later snapshots carry the latest value.
                DeviceJsonFormatter snapshotCache =
                        (DeviceJsonFormatter) EegWebSocketManager.getInstance(listener.activity.getApplicationContext())
                                .jsonCache;
                snapshotCache.contactState = contactState;
                MainActivity.dispatchEvent(listener.activity, EventType.CONTACT_STATE, contactState);
            }
            }
            default -> {
            for (SessionDataDispatcher observer
                    : (CopyOnWriteArraySet<SessionDataDispatcher>) ((BleDeviceManager) target).adapterObservers) {
                try {
                    observer.notifyContactState(contactState);
                } catch (Throwable e) {
                    Log.w("ClearDeviceSession", "Data observer failed", e);
                }
            }
            }
        }
    }

    /**
     * Passes the EegData object through unchanged as an EEG event, without a refresh.
     */
    public final void notifyEeg(EegData eegData) {
        switch (kind) {
            case 0 -> {
            ClearDeviceComponent owner = (ClearDeviceComponent) target;
            if (!owner.destroyed) {
                MainActivity.dispatchEvent(owner.eventListener.activity, EventType.EEG, eegData);
            }
            }
            default -> {
            for (SessionDataDispatcher observer
                    : (CopyOnWriteArraySet<SessionDataDispatcher>) ((BleDeviceManager) target).adapterObservers) {
                try {
                    observer.notifyEeg(eegData);
                } catch (Throwable e) {
                    Log.w("ClearDeviceSession", "Data observer failed", e);
                }
            }
            }
        }
    }

    /**
     * Follows the same path as notifyAttention, dispatching a MEDITATION event with the rounded
     * value.
     */
    public final void notifyMeditation(float value) {
        switch (kind) {
            case 0 -> {
            ClearDeviceComponent owner = (ClearDeviceComponent) target;
            if (!owner.destroyed) {
                ClearDeviceComponent.refreshOnMainThread(owner);
                MainActivity.dispatchEvent(owner.eventListener.activity, EventType.MEDITATION, Math.round(value));
            }
            }
            default -> {
            for (SessionDataDispatcher observer
                    : (CopyOnWriteArraySet<SessionDataDispatcher>) ((BleDeviceManager) target).adapterObservers) {
                try {
                    observer.notifyMeditation(value);
                } catch (Throwable e) {
                    Log.w("ClearDeviceSession", "Data observer failed", e);
                }
            }
            }
        }
    }
}
