// Stand-in for the Kontakt.io beacon SDK (not served here; the radio is a device): the region a beacon belongs to.
package com.kontakt.sdk.android.common.profile;

public interface IEddystoneNamespace {
}
