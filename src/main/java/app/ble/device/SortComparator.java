/*
 * Comparator with two orderings, picked by kind: 0 puts the manager's current device first, and
 * any other value orders the buttons of a toggle group.
 */
package app.ble.device;

import app.ble.core.BleDevice;

import android.view.ViewGroup;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.Comparator;

public final class SortComparator implements Comparator {
    public final int kind;
    public final Object target;

    public SortComparator(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (kind) {
            case 0: {
                // The manager's current device sorts first
                BleDeviceManager manager = (BleDeviceManager) target;
                BleDevice device = (BleDevice) first;
                BleDevice other = (BleDevice) second;
                boolean same = BleDeviceManager.isSameDevice(device, manager.currentDevice);
                // Equal membership gives 0, so other devices keep their relative order. For
                // example, with current device A, compare(B, A) returns 1, which places A before
                // B.
                return same == BleDeviceManager.isSameDevice(other, manager.currentDevice) ? 0 : same ? -1 : 1;
            }
            default: {
                // Orders buttons by checked state, then pressed state, then position in the group
                ViewGroup group = (MaterialButtonToggleGroup) target;
                MaterialButton button = (MaterialButton) first;
                MaterialButton button1 = (MaterialButton) second;
                // Boolean order puts false first, so unchecked buttons precede checked ones and
                // unpressed ones precede pressed ones. For example, two unchecked, unpressed
                // buttons at indices 2 and 0 compare as 1.
                int compareTo = Boolean.valueOf(button.checked).compareTo(Boolean.valueOf(button1.checked));
                if (compareTo == 0) {
                    compareTo = Boolean.valueOf(button.isPressed()).compareTo(Boolean.valueOf(button1.isPressed()));
                    if (compareTo == 0) {
                        compareTo = Integer.compare(group.indexOfChild(button), group.indexOfChild(button1));
                    }
                }
                return compareTo;
            }
        }
    }
}
