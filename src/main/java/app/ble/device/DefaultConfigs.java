package app.ble.device;

import app.ui.DeviceFilter;

import java.util.Collections;
import java.util.List;

public final class DefaultConfigs {
    /**
     * Immutable one-element list, so add or set on it throws UnsupportedOperationException.
     */
    public static final List defaultConfigList = Collections.singletonList(
            new DeviceFilter(null, null, null, null, null, null, null, 21058, new byte[0], null)
    );
}
