// Stand-in for the headband SDK's error: a command or scan result with a code and message.
package app.ble.error;

public final class BleError {
    public final int code;
    public final Object message;

    public BleError(int code) {
        this(code, "BLE error " + code);
    }

    public BleError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
