/*
 * Supplies a one-element list holding a scan filter on manufacturer data keyed by
 * BleScanManager.MANUFACTURER_ID, with an empty data array.
 */
package app.ble.device;

import app.ble.scan.BleScanManager;

import no.nordicsemi.android.support.v18.scanner.ScanFilter;

import java.util.Collections;
import java.util.List;

public final class DefaultConfigs {
    public static final List scanFilters = Collections.singletonList(
            new ScanFilter.Builder().setManufacturerData(BleScanManager.MANUFACTURER_ID, new byte[0]).build()
    );
}
