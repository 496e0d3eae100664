/*
 * Static helpers shared by screens and services: toasts, dialogs and a blocking progress dialog;
 * keyboard and connectivity checks; one shared Gson; reads of the Nutrition and GCM preference
 * files; and the authenticated profile-details request, which adds the stored token to its headers
 * and stores the reply.
 */
package com.fentadex.nutrifi.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.fentadex.vipulverma.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/** Helpers shared by the app's screens and services. */
public final class AppUtil {

    private static final String TAG = "AppUtil";
    /**
     * Gson instances are thread-safe, so this one instance serves every caller.
     */
    private static final Gson GSON = new Gson();

    private AppUtil() {
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.app_name)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The dialog can't be cancelled by back or by an outside touch, so the caller must dismiss it,
     * normally through dismissProgressDialog.
     */
    public static Dialog showProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setMessage("Please wait...");
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }

    /**
     * Checks isShowing first, so a second dismiss of the same dialog does nothing.
     */
    public static void dismissProgressDialog(Dialog dialog) {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        // With no focused view there is no window token to close the keyboard with, so nothing
        // happens.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means there is no connection at all, so this reports offline.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean checkPlayServices(Context context) {
        // Any result other than SUCCESS, such as services needing an update, counts as
        // unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static Gson getGson() {
        return GSON;
    }

    public static String convertToJsonString(Object object) {
        return GSON.toJson(object);
    }

    /** Cuts text longer than length to length characters, the last three being "...". */
    public static String truncateString(String text, int length) {
        // For example, "Breakfast" (9 characters) with length 6 becomes "Bre...", six characters.
        // Whenever text is longer than length, length must be at least 3, since the cut point is
        // length minus 3.
        if (text.length() <= length) {
            return text;
        }
        return text.substring(0, length - 3) + "...";
    }

    public static SharedPreferences getGcmPreferences(Context context) {
        return context.getSharedPreferences("GCM", Context.MODE_PRIVATE);
    }

    public static long getCurrentSelectedPatientId(Context context) {
        // Returns 0 when no patient has been selected.
        return context.getSharedPreferences("Nutrition", Context.MODE_PRIVATE).getLong("K_CURRENT_PATIENT_ID", 0);
    }

    /** A copy of the given headers with the signed-in user's Authorization header added. */
    public static Map<String, String> addHeadersForApp(Context context, Map<String, String> headers) {
        SharedPreferences settings = context.getSharedPreferences("Nutrition", Context.MODE_PRIVATE);
        // Copies the incoming map so that the request's base header map is left untouched.
        Map<String, String> appHeaders = new HashMap<>(headers);
        // The value is the stored token_type and access_token joined by one space; for example,
        // Bearer and abc give "Bearer abc".
        appHeaders.put("Authorization", settings.getString("token_type", "") + " " + settings.getString("access_token", ""));
        return appHeaders;
    }

    /** Fetches the current patient's profile details and keeps them in the "Nutrition" preferences. */
    public static StringRequest createProfileDetailsRequest(final Context context) {
        return new StringRequest(Request.Method.POST, "https://www.service-host.example/patientNutritionWebservices/getProfileDetails",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Stores the raw response text, unparsed, overwriting any earlier details.
                        context.getSharedPreferences("Nutrition", Context.MODE_PRIVATE).edit()
                                .putString("PROFILE_DETAILS", response).apply();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed fetch only logs, so the previously stored details stay in
                        // place.
                        Log.d(TAG, "profile details: " + error.getMessage());
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("patientId", String.valueOf(getCurrentSelectedPatientId(context)));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return addHeadersForApp(context, super.getHeaders());
            }
        };
    }
}
