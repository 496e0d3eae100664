// Stand-in for the Kontakt.io beacon SDK (not served here; the radio is a device): a beacon seen by the radio.
package com.kontakt.sdk.android.common.profile;

public interface IEddystoneDevice {
    String getUniqueId();

    String getAddress();
}
