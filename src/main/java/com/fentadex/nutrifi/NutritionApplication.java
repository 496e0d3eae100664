/*
 * Sets up the shared Volley queue and Firebase analytics at process start, and hands out Google
 * Analytics trackers, each built on first request and then cached per tracker name.
 */
package com.fentadex.nutrifi;

import android.app.Application;

import com.fentadex.nutrifi.firebase.BaseLogAnalyticsEvents;
import com.fentadex.nutrifi.util.AppVolley;
import com.fentadex.vipulverma.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

/**
 * Sets up the app-wide request queue and analytics, and hands out the analytics trackers.
 */
public class NutritionApplication extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Both helpers keep static state that stays null until these calls, so they must run here,
        // before any screen or service uses them.
        AppVolley.init(this);
        BaseLogAnalyticsEvents.init(this);
    }

    /**
     * Synchronized so that concurrent first calls for a name build only one tracker.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(getString(R.string.ga_trackingId)));
        }
        return mTrackers.get(trackerId);
    }
}
