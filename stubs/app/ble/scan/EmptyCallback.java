// Stand-in for the headband SDK's no-op listener.
package app.ble.scan;

import app.ui.BrainEventAdapter;

public final class EmptyCallback extends BrainEventAdapter {
    public EmptyCallback() {
        super(0);
    }
}
