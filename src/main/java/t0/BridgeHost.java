/*
 * Looks up the process-wide EegWebSocketManager once at construction and keeps it in a final
 * field.
 */
package t0;

import android.content.Context;

import app.eeg.server.EegWebSocketManager;

/** Holds the data channel's manager for the activity. */
public final class BridgeHost {
    public final EegWebSocketManager manager;

    public BridgeHost(Context context) {
        this.manager = EegWebSocketManager.getInstance(context);
    }
}
