// Stand-in for the Kontakt.io beacon SDK (not served here; the radio is a device): told when the scanning service is connected.
package com.kontakt.sdk.android.ble.connection;

public interface OnServiceReadyListener {
    void onServiceReady();
}
