/*
 * Shared constant values. CHANNEL_ID must stay fixed, since Android keeps a notification channel's
 * user settings under its id.
 */
package com.fentadex.nutrifi.util;

public final class Constants {

    public static final String RECORD_TYPE_FITNESS_VITALS = "FITNESS_VITALS";
    public static final String KEY_VERSION = "KEY_VERSION";
    public static final long ROLE_PATIENT = 3;
    public static final String CHANNEL_ID = "nutrifi_channel";
    public static final String CHANNEL_NAME = "Nutrifi";

    private Constants() {
    }
}
