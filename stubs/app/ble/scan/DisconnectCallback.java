// Stand-in for the headband SDK's disconnect-done callback (kind 0): releases the link.
package app.ble.scan;

public final class DisconnectCallback {
    public final GattConnection connection;
    public final int kind;

    public DisconnectCallback(GattConnection connection, int kind) {
        this.connection = connection;
        this.kind = kind;
    }

    public void onRequestCompleted() {
        connection.manager.close();
    }
}
