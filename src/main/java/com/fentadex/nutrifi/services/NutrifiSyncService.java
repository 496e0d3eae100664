/*
 * Runs on the IntentService worker thread. For the ACTION_APP action only, it queues the
 * profile-details request on the shared Volley queue; any other intent, or a null one, does
 * nothing.
 */
package com.fentadex.nutrifi.services;

import android.app.IntentService;
import android.content.Intent;

import com.fentadex.nutrifi.util.AppUtil;
import com.fentadex.nutrifi.util.AppVolley;

/** Refreshes the app's data from the server: for ACTION_APP, the patient's profile details. */
public class NutrifiSyncService extends IntentService {

    public static final String ACTION_APP = "com.fentadex.nutrifi.services.action.app";

    public NutrifiSyncService() {
        super("NutrifiSyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && ACTION_APP.equals(intent.getAction())) {
            // This only enqueues the request; the reply is handled later by the request's own
            // listeners.
            AppVolley.getRequestQueue().add(AppUtil.createProfileDetailsRequest(getApplicationContext()));
        }
    }
}
