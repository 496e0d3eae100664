/*
 * Registers the device for GCM push messages on an IntentService worker thread: it reads a cached
 * token from the GCM preferences or, when none is stored, fetches one from InstanceID and caches
 * it. Unless "sentTokenToServer" is already true, it posts the token with the logged-in user's id,
 * the api key, the package name and, where readable, the device id to the saveGCMInfo endpoint
 * through the shared Volley queue. Only a parsed response with code 0 sets that flag; network
 * errors, a null body and token failures clear it, so a later run sends again.
 */
package com.fentadex.nutrifi.services;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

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
import com.fentadex.nutrifi.util.Log;
import com.fentadex.nutrifi.vo.ResponseVO;
import com.fentadex.vipulverma.BuildConfig;
import com.fentadex.vipulverma.R;
import com.google.android.gms.iid.InstanceID;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class GcmRegistrationService extends IntentService {

    /**
     * Assigned from the shared AppVolley queue at the start of each intent, before
     * sendRegistrationToServer uses it.
     */
    private RequestQueue mRequestQueue;
    private static final String[] TOPICS = {"global"};

    public GcmRegistrationService() {
        super("GcmRegistrationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mRequestQueue = AppVolley.getRequestQueue();
        SharedPreferences sharedPreferences = AppUtil.getGcmPreferences(getApplicationContext());

        try {
            String token = "";

            // An empty or absent "gcm_token" means no token is cached; getToken blocks on the
            // network, which the worker thread allows.
            if (TextUtils.isEmpty(sharedPreferences.getString("gcm_token", ""))) {
                InstanceID instanceID = InstanceID.getInstance(this);
                token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
                sharedPreferences.edit().putString("gcm_token", token).apply();
            } else {
                token = sharedPreferences.getString("gcm_token", "");
            }

            Log.i("GcmRegistrationService", "GCM Registration Token obtained");

            sharedPreferences.getBoolean("sentTokenToUpshot", false);
            // Defaults to false, so a fresh install sends the token on its first run.
            boolean sentTokenToServer = sharedPreferences.getBoolean("sentTokenToServer", false);

            // Send the token up to the server.
            if (!sentTokenToServer) {
                sendRegistrationToServer(token);
            }

        } catch (Exception e) {
            // Any exception, such as a failed getToken, lands here and clears both sent flags so a
            // later run retries.
            Log.d("GcmRegistrationService", "Failed to complete token refresh");
            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
            sharedPreferences.edit().putBoolean("sentTokenToUpshot", false).apply();
        }
    }

    private void sendRegistrationToServer(String token) {
        Log.d("GcmRegistrationService", "sendRegistrationIdToBackend");
        String apiKey = getString(R.string.apiKey);
        // 0 stands for no logged-in user and stays if the database lookup throws; then no request
        // is sent and the sent flag stays false.
        long userId = 0;
        DatabaseHandler db = DatabaseHandler.dbInit(getApplicationContext());

        try {
            userId = db.getLoggedInUserId();
            Log.d("GcmRegistrationService", "userID="+userId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("GcmRegistrationService", "userID="+userId);

        if (userId != 0) {
            // The analytics event is logged when the request is queued, before any response, so it
            // does not show whether the save succeeded.
            BaseLogAnalyticsEvents.createCustomEvent(FireBaseEvents.GCM_INFO_SAVED);
            mRequestQueue.add(createRegistrationRequest(userId ,token, apiKey));
        }
    }

    private StringRequest createRegistrationRequest(final long userProfileId, final String token, final String apiKey) {
        // Captured as final for the response callbacks, which Volley delivers on the main thread,
        // possibly after this service has finished its intent.
        final SharedPreferences sharedPreferences = AppUtil.getGcmPreferences(getApplicationContext());

        return new StringRequest(Request.Method.POST, "https://api.clinic.example/webservices/saveGCMInfo",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("GcmRegistrationService", "login response : " + response);
                        if (response != null) {
                            Log.d("GcmRegistrationService", "Got webservice response");
                            Gson gson = AppUtil.getGson();
                            Type type = new TypeToken<ResponseVO>() {
                            }.getType();
                            try {
                                Log.d("GcmRegistrationService", "Parsing Response VO");
                                ResponseVO responseVO = gson.fromJson(response, type);
                                // Code 0 is the only success. Other codes, parse failures and an
                                // empty body (parsed as null) leave the flag unchanged.
                                if (responseVO != null && responseVO.getCode() == 0) {
                                    sharedPreferences.edit().putBoolean("sentTokenToServer", true).apply();
                                }
                            } catch (JsonParseException e) {
                                Log.e("GcmRegistrationService", "Exception Parsing Response VO : " + e.getMessage());
                            }
                        } else {
                            // A null body clears the flag so the next run sends the token again.
                            sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("GcmRegistrationService", "Json response : " + error.getMessage());
                        // Network failures and HTTP error statuses clear the flag the same way.
                        sharedPreferences.edit().putBoolean("sentTokenToServer", false).apply();
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                // Parameters posted to the GCM info endpoint
                Map<String, String> params = new HashMap<String, String>();
                // Volley sends these form-encoded in the POST body.
                params.put("registrationId", token);
                params.put("apiKey", apiKey);
                // The id goes as its decimal text, for example 42 becomes "42".
                params.put("userProfileId", "" + userProfileId);
                TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // The device id goes along only where it may be read: it needs the phone-state
                // permission, and from Android 10 on a privileged one.
                if (ActivityCompat.checkSelfPermission(GcmRegistrationService.this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    try {
                        params.put("deviceId", tm.getDeviceId());
                    } catch (SecurityException e) {
                        Log.d("GcmRegistrationService", "Device id not readable: " + e.getMessage());
                    }
                }
                params.put("appPackageName", BuildConfig.APPLICATION_ID);
                // Only the parameter names are logged, not the token, key or device id.
                Log.d("GcmRegistrationService", "GCM server param : " + params.keySet());
                return params;
            }

            /**
             * Passing some request headers
             * */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // Starts from Volley's default headers and lets AppUtil add the app's own.
                return AppUtil.addHeadersForApp(getApplicationContext(), super.getHeaders());
            }
        };
    }
}
