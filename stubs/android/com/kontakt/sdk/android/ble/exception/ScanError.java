// Stand-in for the Kontakt.io beacon SDK (not served here; the radio is a device): a scan failure.
package com.kontakt.sdk.android.ble.exception;

public class ScanError {
}
