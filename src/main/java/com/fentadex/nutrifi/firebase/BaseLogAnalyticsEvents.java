/*
 * Holds one FirebaseAnalytics instance in a static field and logs named events with no parameters.
 */
package com.fentadex.nutrifi.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Logs the app's custom events to Firebase Analytics. */
public final class BaseLogAnalyticsEvents {

    private static FirebaseAnalytics mFirebaseAnalytics;

    private BaseLogAnalyticsEvents() {
    }

    public static void init(Context context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * init must have run first; otherwise the static field is still null and this call throws.
     */
    public static void createCustomEvent(String eventName) {
        mFirebaseAnalytics.logEvent(eventName, new Bundle());
    }
}
