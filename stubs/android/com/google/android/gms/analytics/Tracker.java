// Stand-in for Google Analytics' Tracker: keeps the screen name and logs each hit with it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        // This only writes the hit to the log, while the real Tracker sends it to Google
        // Analytics.
        Log.d("Analytics", mTrackingId + " " + mScreenName + " " + hit);
    }
}
