// Stand-in for the Kontakt.io beacon SDK (not served here; the radio is a device): scan periods.
package com.kontakt.sdk.android.ble.configuration;

public enum ScanPeriod {
    RANGING
}
