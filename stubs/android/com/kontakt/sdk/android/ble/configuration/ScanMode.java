// Stand-in for the Kontakt.io beacon SDK (not served here; the radio is a device): scan modes.
package com.kontakt.sdk.android.ble.configuration;

public enum ScanMode {
    BALANCED
}
