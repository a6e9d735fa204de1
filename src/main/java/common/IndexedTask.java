/*
 * Runnable that broadcasts one BridgeMessage through the web socket manager's server.
 */
package common;

import app.eeg.server.EegWebSocketManager;
import app.eeg.server.EegWebSocketServer;

import event.BridgeMessage;

/** Kind 7 sends a message through the manager's server, when there is one. */
public final class IndexedTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object arg;

    public IndexedTask(int kind, Object target, Object arg) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        // The server is read when the task runs, not when it is built. A message whose run finds
        // no server is dropped.
        EegWebSocketServer server = (EegWebSocketServer) ((EegWebSocketManager) target).server;
        if (server != null) {
            server.broadcast((BridgeMessage) arg);
        }
    }
}
