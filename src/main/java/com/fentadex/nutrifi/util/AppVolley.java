package com.fentadex.nutrifi.util;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/** The app-wide Volley request queue, made once when the application starts. */
public final class AppVolley {

    private static RequestQueue mRequestQueue;

    private AppVolley() {
    }

    public static void init(Context context) {
        // The queue lives as long as the process, so it takes the application context and keeps no
        // activity alive.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
    }

    public static RequestQueue getRequestQueue() {
        // Null until init has run from the application's onCreate.
        return mRequestQueue;
    }
}
