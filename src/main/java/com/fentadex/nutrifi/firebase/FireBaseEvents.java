/*
 * Fixed analytics event names, so each event is logged under one spelling wherever it is raised.
 */
package com.fentadex.nutrifi.firebase;

/** Names of the analytics events the app logs. */
public final class FireBaseEvents {

    /**
     * Firebase accepts event names of at most 40 letters, digits and underscores, starting with a
     * letter. Renaming a constant starts a separate event in the reports.
     */
    public static final String APP_LAUNCHED = "app_launched";
    public static final String LOGIN_CLICKED = "login_clicked";
    public static final String LOGIN_FORGOT_PASSWORD_CLICKED = "login_forgot_password_clicked";
    public static final String LOGIN_REGISTER_CLICKED = "login_register_clicked";
    public static final String LOGIN_CHANGE_PASSWORD_CLICKED = "login_change_password_clicked";
    public static final String BASIC_PROFILE_CLICKED = "basic_profile_clicked";
    public static final String UPDATE_PASSWORD_CLICKED = "update_password_clicked";
    public static final String HELP_CLICKED = "help_clicked";
    public static final String GCM_INFO_SAVED = "gcm_info_saved";

    private FireBaseEvents() {
    }
}
