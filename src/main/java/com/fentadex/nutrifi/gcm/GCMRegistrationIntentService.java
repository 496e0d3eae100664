/*
 * Obtains a push token on the IntentService worker thread, posts it with the logged-in user id to
 * a backend endpoint through the shared Volley queue, and saves the token in push preferences once
 * a reply parses. The UI is told the result by a local broadcast: "RegistrationSuccess" with a
 * token extra once the request is queued, before any server reply arrives, or "RegistrationError"
 * if anything up to queuing throws. The server reply is handled later on Volley's callback, so the
 * token may be stored after this service has stopped.
 */
package com.fentadex.nutrifi.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fentadex.nutrifi.database.DatabaseHandler;
import com.fentadex.nutrifi.firebase.BaseLogAnalyticsEvents;
import com.fentadex.nutrifi.firebase.FireBaseEvents;
import com.fentadex.nutrifi.util.AppUtil;
import com.fentadex.nutrifi.util.AppVolley;
import com.fentadex.nutrifi.vo.ResponseVO;
import com.fentadex.vipulverma.R;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class GCMRegistrationIntentService extends IntentService {
    private static final String TAG = GCMRegistrationIntentService.class.getSimpleName();
    RequestQueue mRequestQueue;

    public GCMRegistrationIntentService() {
        super("");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the IntentService worker thread, which allows the blocking token call below. The
        // contents of the intent are not used.
        registerGCM();
    }

    private void registerGCM() {
        Intent registrationComplete;

        try {
            InstanceID instanceID = InstanceID.getInstance(getApplicationContext());
            // getToken does blocking network work and must not run on the main thread. It requests
            // a token for the sender id from resources with the "GCM" scope.
            String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                    "GCM", null);
            Log.w("GCMRegIntentService", "token received");

            registrationComplete = new Intent("RegistrationSuccess");
            registrationComplete.putExtra("token", token);
            // An exception thrown while building or queuing the request is caught by the same
            // handler, so it produces "RegistrationError" even though a token was obtained.
            sendRegistrationIdToBackend(token);

        } catch (Exception e) {
            Log.w("GCMRegIntentService", "Registration error");
            registrationComplete = new Intent("RegistrationError");
        }
        // Notify UI that registration has completed, so the progress indicator can be hidden.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void sendRegistrationIdToBackend(final String token) {
        com.fentadex.nutrifi.util.Log.d(TAG, "sendRegistrationIdToBackend");
        final String apiKey = getString(R.string.apiKey);
        // If the user lookup throws, the id stays 0 and the request is still sent, with
        // userProfileId "0".
        long userId = 0;
        DatabaseHandler db = DatabaseHandler.dbInit(this);
        try {
            userId = db.getLoggedInUserId();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The analytics event is logged before the request is queued, whatever the server later
        // returns.
        BaseLogAnalyticsEvents.createCustomEvent(FireBaseEvents.GCM_INFO_SAVED);

        // The app's one Volley queue; the request runs on its threads after this service may
        // already have finished.
        mRequestQueue = AppVolley.getRequestQueue();
        StringRequest stringRequest = createRegistrationRequest(userId, token, apiKey);
        mRequestQueue.add(stringRequest);
    }

    private StringRequest createRegistrationRequest(final long userProfileId, String token, String apiKey) {

        final String DEFAULT_SCHEME = "https";
        final String UI_HOST = "www.app-backend.example";
        final String WEBSERVICE_SEGMENT = "webservices";
        final String SAVE_GCM_INFO_SEGMENT = "saveGCMInfo";
        final String url = DEFAULT_SCHEME + "://"
                + UI_HOST + "/" + WEBSERVICE_SEGMENT + "/" + SAVE_GCM_INFO_SEGMENT;

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST, url
                , new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                com.fentadex.nutrifi.util.Log.d(TAG, "login response : " + response);
                if (null != response) {
                    com.fentadex.nutrifi.util.Log.d(TAG, "Got webservice response");
                    Gson gson = AppUtil.getGson();
                    Type type = new TypeToken<ResponseVO>() {
                    }.getType();

                    try {
                        com.fentadex.nutrifi.util.Log.d(TAG, "Parsing Response VO");
                        // The parsed object is discarded, so this call serves only as a format
                        // check. Only JsonParseException blocks the store, and an empty body
                        // parses to null without throwing, which still leads to storing the token.
                        gson.fromJson(response, type);

                        storeRegistrationId(GCMRegistrationIntentService.this, token);

                    } catch (JsonParseException e) {

                        com.fentadex.nutrifi.util.Log.e(TAG, "Exception Parsing Response VO : "
                                + e.getMessage());

                    }

                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is only logged. The token is not stored, and no retry is made
                // here.
                com.fentadex.nutrifi.util.Log.d(TAG, "Json response : " + error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("registrationId", token);
                params.put("apiKey", apiKey);
                params.put("userProfileId", "" + userProfileId);
                // Only the key names are logged, not the token or the API key.
                Log.e(TAG, "Params==> " + params.keySet());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // App-specific headers are added on top of those from the base request.
                return AppUtil.addHeadersForApp(GCMRegistrationIntentService.this, super.getHeaders());
            }
        };

        return stringRequest;
    }


    /**
     * Stores the registration ID and the app version in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = AppUtil.getGcmPreferences(context);
        // A fixed version label is saved next to the token. It is not read from the installed
        // package.
        String VERSION_NAME = "1.0.1";
        com.fentadex.nutrifi.util.Log.i(TAG, "Saving regId on app version " + VERSION_NAME);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putString("appVersion", VERSION_NAME);
        // apply writes to disk asynchronously and reports no failure to the caller.
        editor.apply();
    }

}
