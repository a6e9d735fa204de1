// Stand-in for the headband SDK's command callback: a null error is success.
package app.ble.core;

import app.ble.error.BleError;

public interface ResultCallback {
    void onResult(BleError error);
}
