/*
 * Runs the sign-in screen. It checks the typed user name and password, posts them to a login
 * endpoint and, once an access token comes back, chains further requests before opening the next
 * screen. The login reply's tokens go into the "Nutrition" preferences. The verify-login reply's
 * ResponseVO code then picks a path, and code 0 leads to an organisation-access check; on success
 * that check saves user details, may refresh the vitals schema keys, and starts the help or main
 * screen. Every request goes through the queue held in mRequestQueue, which only attemptLogin
 * sets, so the chained requests rely on it having run first. One progress dialog field is opened
 * before the first request and dismissed in the callbacks that end or fail the chain.
 */
package com.fentadex.nutrifi;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.fentadex.nutrifi.database.DatabaseHandler;
import com.fentadex.nutrifi.database.SchemaDatabaseHandler;
import com.fentadex.nutrifi.firebase.BaseLogAnalyticsEvents;
import com.fentadex.nutrifi.firebase.FireBaseEvents;
import com.fentadex.nutrifi.gcm.GCMRegistrationIntentService;
import com.fentadex.nutrifi.util.AppUtil;
import com.fentadex.nutrifi.util.AppVolley;
import com.fentadex.nutrifi.util.ComplexPreferences;
import com.fentadex.nutrifi.util.Constants;
import com.fentadex.nutrifi.util.Log;
import com.fentadex.nutrifi.vo.RecordSchemaAttributes;
import com.fentadex.nutrifi.vo.ResponseVO;
import com.fentadex.vipulverma.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that handles its three buttons through onClick, which is why it implements
 * View.OnClickListener itself.
 */
public class LoginActivity extends AbstractBaseActivity implements View.OnClickListener {

    /**
     * Accepts a local part of letters, digits and the characters ._%+-, then '@', then a dotted
     * domain ending in 2 to 4 letters, ignoring case.
     */
    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);

    private TextView doc_text;
    private InputMethodManager imm;
    /**
     * Simple class name, used both as the log tag and as the screen name the analytics tracker
     * reports in onResume.
     */
    private String TAG = getClass().getSimpleName();

    /**
     * Keeps gcmRegisterReceiver from registering the receiver twice, since on a fresh start both
     * onCreate and onResume call it.
     */
    private boolean isReceiverRegistered;

    // UI references.
    private AppCompatEditText mEmailView;
    private AppCompatEditText mPasswordView;

    private RequestQueue mRequestQueue;
    /**
     * mEmail and mPassword hold the trimmed field text from the last attemptLogin; userName is set
     * to mEmail only once it passes the '@' or ten-digit check, and it is what the login request
     * and the update-password screen receive.
     */
    private String userName, mPassword, mEmail;
    /**
     * Parsed reply of the verify-login request, which responseHandler reads to choose the next
     * step.
     */
    private ResponseVO loginResponseVO = null;
    /**
     * Set each time showProgress(true) runs; showProgress(false) dismisses whichever dialog this
     * field last held, so only the most recent one is tracked.
     */
    Dialog progress_dialog;
    /**
     * Created in onCreate and registered through LocalBroadcastManager, so it only receives
     * broadcasts sent inside this app process.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Analytics tracker taken from the application object; onResume sends a screen view through
     * it.
     */
    private Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_v2);
        imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        mEmailView = findViewById(R.id.email);

        mPasswordView = findViewById(R.id.password);

        doc_text = findViewById(R.id.doc_text);

        Button sign_in_button = findViewById(R.id.sign_in_button);
        TextView forgetpasswordtext = findViewById(R.id.forgetpasswordtext);
        TextView register_button = findViewById(R.id.register_button);

        // Puts each icon on the left side of its field; the three zeros leave the top, right and
        // bottom without a drawable.
        mEmailView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.login_username, 0, 0, 0);
        mPasswordView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.login_password, 0, 0, 0);

        // Builds the greeting at run time from the app_name resource, so the text follows whatever
        // name that resource holds.
        doc_text.setText("Welcome to " + getString(R.string.app_name)+"'s App");

        BaseLogAnalyticsEvents.createCustomEvent(FireBaseEvents.APP_LAUNCHED);

        tracker = ((NutritionApplication) getApplication()).getTracker(NutritionApplication.TrackerName.APP_TRACKER);

        // A success broadcast carries the token in its "token" extra, and this receiver only logs
        // it; the error branch does no work.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("RegistrationSuccess")) {
                    // gcm successfully registered
                    String token = intent.getStringExtra("token");
                    Log.e(TAG,"TOKEN====>"+token);
                } else if (intent.getAction().equals("RegistrationError")) {
                    // gcm registration error
                }
            }
        };
        // Registering before sendGCMKey starts the registration service gives a success broadcast
        // sent by that service a receiver to reach.
        gcmRegisterReceiver();

        sendGCMKey();

        // Asks up front for READ_PHONE_STATE; attemptLogin repeats the same check and does nothing
        // unless it returns true.
        checkPermission(Manifest.permission.READ_PHONE_STATE, 1);

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is the action id passed for an Enter key, and keyEvent is null for
                // plain soft-keyboard actions, hence the null check before reading its key code.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL
                        || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    imm.hideSoftInputFromWindow(mPasswordView.getWindowToken(), 0);

                    attemptLogin();
                    // Returns false in both branches, so the editor action is never reported as
                    // consumed.
                    return false;
                }
                else {
                    return false;
                }
            }
        });

        // All three views share this activity as listener, and onClick tells them apart by view
        // id.
        sign_in_button.setOnClickListener(this);
        forgetpasswordtext.setOnClickListener(this);
        register_button.setOnClickListener(this);
    }


    // Registers the GCM registration receiver once; the flag is reset in onPause.
    private void gcmRegisterReceiver() {
        if (!isReceiverRegistered) {
            LocalBroadcastManager.getInstance(this).registerReceiver(mRegistrationBroadcastReceiver,
                    new IntentFilter("RegistrationSuccess"));
            isReceiverRegistered = true;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sign_in_button:
                BaseLogAnalyticsEvents.createCustomEvent(FireBaseEvents.LOGIN_CLICKED);
                AppUtil.hideSoftKeyboard(this);
                attemptLogin();
                break;

            case R.id.forgetpasswordtext:
                BaseLogAnalyticsEvents.createCustomEvent(FireBaseEvents.LOGIN_FORGOT_PASSWORD_CLICKED);
                // The forgot-password and registration screens both use request code 5, and
                // onActivityResult copies their "userName" extra back into the email field.
                startActivityForResult(new Intent(this, ForgotPasswordActivity.class), 5);
                break;

            case R.id.register_button:
                BaseLogAnalyticsEvents.createCustomEvent(FireBaseEvents.LOGIN_REGISTER_CLICKED);
                startActivityForResult(new Intent(this, RegistrationActivity.class), 5);
                break;
        }
    }

    @Override
    public void onResume() {
        tracker.setScreenName(TAG);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Registers again after onPause unregistered the receiver; the flag stops this from
        // doubling up with the call made in onCreate.
        gcmRegisterReceiver();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Pairs with the registration in onResume, so no registration broadcast reaches this
        // screen while it is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRegistrationBroadcastReceiver);
        isReceiverRegistered = false;
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.login, menu);
        return true;
    }

    /**
     * Validates the form and, when every check passes and the device is online, shows the progress
     * dialog and queues the login request. When the phone-state permission check fails, nothing at
     * all happens, not even field errors.
     */
    public void attemptLogin() {
        if (checkPermission(Manifest.permission.READ_PHONE_STATE, 1)) {
            // Takes the app-wide queue here; the verify, access and schema requests later reuse
            // this field, so they depend on this method having run.
            mRequestQueue = AppVolley.getRequestQueue();
            // Clearing earlier errors first means only problems found in this attempt stay marked.
            mEmailView.setError(null);
            mPasswordView.setError(null);

            mEmail = mEmailView.getText().toString().trim();
            mPassword = mPasswordView.getText().toString().trim();

            boolean cancel = false;
            View focusView = null;

            // mEmailView.length() counts the untrimmed text, so "  abcd" (6 characters with two
            // spaces) passes here though mEmail trims to 4 characters. Because of the else, the
            // password checks below run only when this check passes.
            if(mEmailView.length()<6){
                mEmailView.setError(getString(R.string.error_email_length));
                focusView=mEmailView;
                cancel=true;
            }
            else
            if (TextUtils.isEmpty(mPassword)) {
                mPasswordView.setError(getString(R.string.error_field_required));
                focusView = mPasswordView;
                cancel = true;
            } else if (mPassword.length() < 4) {
                mPasswordView.setError("This field is to short");
                focusView = mPasswordView;
                cancel = true;
            }
            // Check for a valid email address.
            if (TextUtils.isEmpty(mEmail)) {
                // This check runs after the password checks and overwrites focusView, so when both
                // fields fail the email field gets focus. Six spaces pass the length check above
                // but trim to empty here.
                mEmailView.setError(getString(R.string.error_field_required));
                focusView = mEmailView;
                cancel = true;
            } else if (!TextUtils.isEmpty(mEmail)) {
                // Accepts anything containing '@' or exactly ten digits; "9876543210" is taken as
                // a mobile number, while "98765" is rejected.
                if (mEmail.contains("@") || isValidMobileNumber(mEmail)) {
                    userName = mEmail;
                } else {
                    mEmailView.setError(getString(R.string.error_invalid_email));
                    focusView = mEmailView;
                    cancel = true;
                }
            }

            // Every branch that sets cancel also sets focusView, so focusView is not null here.
            if (cancel) {
                // There was an error; don't attempt login and focus the first
                // form field with an error.
                focusView.requestFocus();
            } else {
                // When offline, only a dialog appears and no request is queued.
                if (AppUtil.isOnline(this)) {

                    // The dialog opened here stays up until a callback further along the request
                    // chain dismisses it.
                    showProgress(true);
                    mRequestQueue.add(createLoginRequest(userName, mPassword));

                } else {
                    AppUtil.showDialog(this, getString(R.string.noInternet));
                }
            }
        }
    }

    /**
     * True only for exactly ten ASCII digits with no '+', spaces or dashes; "+919876543210" fails.
     */
    public boolean isValidMobileNumber(String s) {
        String reg = "^[0-9]{10}$";
        return s.matches(reg);
    }




    /**
     * Builds a POST for the schema keys of the fitness-vitals record type. When the parsed reply
     * has code 0, it writes the schema rows to the schema database, then the label dictionary and
     * the version to the vitals preference file, in that order.
     */
    private StringRequest callNutritionVitalSchemaWebservice() {
        Log.d(TAG,"In callSchemaWebservice()");
        String url = "https://www.service-host.example/webservices/getSchemaKeys?recordType=" + Constants.RECORD_TYPE_FITNESS_VITALS + "&version=";
        Log.d(TAG,"In callSchemaWebservice()>>url=" + url);
        // Request a string response from the provided URL.
        StringRequest mRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG,"onResponse");

                if (response != null) {
                    Log.d(TAG,"fitness vital Schema response=" + response);
                    ResponseVO mResponseVO = parseResponse(response);

                    // A parse failure gives null and shows the network toast; a parsed reply with
                    // a non-zero code stores nothing.
                    if (mResponseVO != null) {
                        if (mResponseVO.getCode() == 0) {
                            handleSchemaResponse(mResponseVO, Constants.RECORD_TYPE_FITNESS_VITALS);
                            storeSchemaKeysLocallyInSharedPreference(mResponseVO.getLabelDictionary());
                            saveVersionInSharedPreference(mResponseVO.getVersion());
                        }
                    } else {
                        AppUtil.showToast(LoginActivity.this, getString(R.string.networkError));
                    }
                    // Closes the dialog whether or not the reply was usable.
                    showProgress(false);
                } else {
                    showProgress(false);
                    AppUtil.showToast(LoginActivity.this, getString(R.string.networkError));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Json response : " + error.getMessage());
                AppUtil.showToast(LoginActivity.this, getString(R.string.networkError));
                showProgress(false);
            }
        }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // AppUtil adds the app's headers on top of the defaults Volley returns from
                // super.getHeaders().
                return AppUtil.addHeadersForApp(LoginActivity.this, super.getHeaders());
            }


        };

        return mRequest;
    }

    /**
     * Opens a new dialog on true and stores it; on false it dismisses the stored dialog if one
     * exists.
     */
    private void showProgress(boolean mShow){
        if(mShow) {
            progress_dialog= AppUtil.showProgressDialog(LoginActivity.this);
        }else{
            if(progress_dialog!=null) {
                AppUtil.dismissProgressDialog(progress_dialog);
            }
        }
    }

    /**
     * Turns a JSON string into a ResponseVO with Gson. Any exception, malformed JSON included, is
     * swallowed and gives null, which the schema callback treats as a network error.
     */
    private ResponseVO parseResponse(String responseStr) {
        Gson gson = new Gson();
        Type type = new TypeToken<ResponseVO>() {
        }.getType();
        ResponseVO responseVO = null;

        try {
            responseVO = gson.fromJson(responseStr, type);
        } catch (Exception ignored) {

        }

        return responseVO;
    }


    /**
     * Sends the user name and password as a JSON body to the login endpoint. A reply holding
     * access_token stores the token pair and queues the verify-login request, and the dialog stays
     * open across that hand-off.
     */
    private JsonObjectRequest createLoginRequest(String username, String password) {
        Log.d(TAG, "createLoginRequest1");
        android.util.Log.e(TAG, "https://www.service-host.example/api/login");

        JSONObject jsonobject = new JSONObject();
        try {
            jsonobject.put("username", username);
            jsonobject.put("password", password);
            Log.d("json--->", "username=" + username);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, "https://www.service-host.example/api/login", jsonobject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.e("Response: - ", response != null ? "received" : "null");

                        if (response != null)
                        {
                            try {
                                JSONObject myJson = new JSONObject(String.valueOf(response));

                                // A reply without access_token counts as a server error and ends
                                // the attempt here.
                                if(myJson.has("access_token"))
                                {
                                    Log.d("Response key access_token : ", "received");

                                    // The tokens are written with commit, which saves
                                    // synchronously, so they are on disk before the verify request
                                    // below is queued.
                                    storeCredentialsInSP(myJson);

                                    mRequestQueue.add(createVerifyLoginRequest());
                                } else {
                                    showProgress(false);
                                    AppUtil.showToast(LoginActivity.this, getString(R.string.server_error));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.e("volleyError: - ", ""+volleyError.getMessage());
                        // When there is no networkResponse, as with a timeout or no connection,
                        // reading statusCode throws; the catch maps that to -2, which matches no
                        // special case.
                        int statuscode ;
                        try{
                        NetworkResponse errorRes = volleyError.networkResponse;
                        statuscode = errorRes.statusCode;
                        } catch (Exception e) {
                            e.printStackTrace();
                            statuscode=-2;
                        }
                        Log.e("statuscode: - ", statuscode+"");

                        // Status 461 saves the typed user name to preferences and opens the
                        // change-password screen, passing the typed password as old_password.
                        if (statuscode == 461) {
                            showProgress(false);
                            SharedPreferences.Editor editor = getSharedPreferences("Nutrition", MODE_PRIVATE).edit();
                            editor.putString("USERNAME", mEmailView.getText().toString().trim());
                            editor.apply();
                            BaseLogAnalyticsEvents.createCustomEvent(FireBaseEvents.LOGIN_CHANGE_PASSWORD_CLICKED);
                            startActivity(new Intent(LoginActivity.this, ChangePassWordActivity.class).putExtra("old_password", mPasswordView.getText().toString().trim()).putExtra("username", mEmailView.getText().toString().trim()));
                        }
                        else {
                            Log.i("error3", "error3");
                            // Other errors pick a toast by Volley error type. NoConnectionError
                            // extends NetworkError in Volley, so it has to be tested before the
                            // NetworkError branch to get the connection message. A type not listed
                            // shows no toast.
                            if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
                                AppUtil.showToast(LoginActivity.this, getString(R.string.connection_error));
                            } else if (volleyError instanceof AuthFailureError) {
                                AppUtil.showToast(LoginActivity.this, getString(R.string.auth_error));
                            } else if (volleyError instanceof ServerError) {
                                AppUtil.showToast(LoginActivity.this, getString(R.string.server_error));
                            } else if (volleyError instanceof NetworkError) {
                                AppUtil.showToast(LoginActivity.this, getString(R.string.network_error));
                            } else if (volleyError instanceof ParseError) {
                                AppUtil.showToast(LoginActivity.this, getString(R.string.network_error));
                            }

                        }
                        // Runs after every branch, so the dialog closes whatever the status was.
                        showProgress(false);

                    }
                });

        return jsonObjectRequest;
    }

    // Store the credentials in the shared preference
    private void storeCredentialsInSP(JSONObject myJson){

        // Both values go to the "Nutrition" file under token_type and access_token. If token_type
        // is absent, get throws before commit, so neither value is saved.
        SharedPreferences settings = getSharedPreferences("Nutrition", MODE_PRIVATE);
        SharedPreferences.Editor editor = null;

        try{
            editor = settings.edit();
            editor.putString("token_type", String.valueOf(myJson.get("token_type")));
            editor.putString("access_token", String.valueOf(myJson.get("access_token")));
            editor.commit();

        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * POSTs to the verify-login endpoint with the app headers and no body, and hands the parsed
     * reply to responseHandler. On error it closes the dialog, shows a toast for timeouts and
     * connection problems, and sends a "close" broadcast through the context for timeouts,
     * connection and parse errors.
     */
    private StringRequest createVerifyLoginRequest() {
        Log.d(TAG,"createVerifyLoginRequest");
        Log.d(TAG,"https://www.service-host.example/patientNutritionWebservices/verifyLogin");
        StringRequest stringReq = new StringRequest(Request.Method.POST, "https://www.service-host.example/patientNutritionWebservices/verifyLogin", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "login response : " + response);
                if (response != null) {
                    Log.d(TAG, "Got webservice response");

                    // Only JsonParseException is caught; Gson's JsonSyntaxException is a subclass
                    // of it, so malformed JSON is covered.
                    Gson gson = new Gson();
                    Type type = new TypeToken<ResponseVO>() {
                    }.getType();
                    try {
                        Log.d(TAG, "Parsing Response VO");
                        loginResponseVO = gson.fromJson(response, type);
                        if (loginResponseVO != null) {
                            Log.d(TAG,"--->"+loginResponseVO.getCode()+loginResponseVO.getResponse());
                        }
                    } catch (JsonParseException je) {
                        Log.e(TAG, "Exception Parsing Response VO : " + je.getMessage());
                    }

                    if (loginResponseVO != null) {
                        Log.d(TAG, "ResponseVO not null");
                        // read the response code and execute the appropriate steps
                        responseHandler(loginResponseVO);
                    } else {
                        AppUtil.showToast(LoginActivity.this, getString(R.string.networkError));
                    }
                    // Runs after responseHandler, so on code 0 the dialog is already closed while
                    // the access check runs.
                    showProgress(false);
                } else {
                    showProgress(false);
                    AppUtil.showToast(LoginActivity.this, getString(R.string.networkError));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Json response : " + error.getMessage());
                showProgress(false);

                if (error instanceof TimeoutError) {
                    Log.d(TAG + "_OnErrorResponse", "TimeoutError");
                    AppUtil.showToast(LoginActivity.this, "TimeoutError");
                    sendBroadcast(new Intent("close"));
                } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                    Log.d(TAG + "_OnErrorResponse", "NoConnectionError");
                    AppUtil.showToast(LoginActivity.this, getString(R.string.networkError));
                    sendBroadcast(new Intent("close"));

                } else if (error instanceof ParseError) {
                    sendBroadcast(new Intent("close"));
                    Log.d(TAG + "_OnErrorResponse", "ParseError");
                }
            }
        })
        {
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return AppUtil.addHeadersForApp(LoginActivity.this, super.getHeaders());
            }
        };
        // Sets a 10-second timeout, one retry and a multiplier of 1.0. Volley adds timeout ×
        // multiplier on each retry, so the first try waits 10 s and the single retry 20 s.
        stringReq.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        return stringReq;
    }

    /**
     * Maps the verify-login code to the next step. 0 queues the organisation-access check, 207 and
     * 206 open the profile and update-password screens, and 501, 202 and 400 show fixed messages.
     * Any other code shows the server's own response text.
     */
    private void responseHandler(ResponseVO mResponseVO) {
        Log.d(TAG,"Inside responseHandler");
        switch ((int) mResponseVO.getCode()) {
            case 0:
                mRequestQueue.add(createVerifyAccessRequest(mResponseVO));
                break;

            case 207:
                BaseLogAnalyticsEvents.createCustomEvent(FireBaseEvents.BASIC_PROFILE_CLICKED);
                Intent mI = new Intent(LoginActivity.this, ProfileRegistrationActivity.class);
                mI.putExtra("old_password", mPasswordView.getText().toString().trim());
                mI.putExtra("username", mEmailView.getText().toString().trim());
                // onActivityResult does not handle request code 207, so returning from the profile
                // screen changes nothing here.
                startActivityForResult(mI, 207);
                break;
            case 206:
                BaseLogAnalyticsEvents.createCustomEvent(FireBaseEvents.UPDATE_PASSWORD_CLICKED);
                Intent i = new Intent(LoginActivity.this, UpadatePassWordActivity.class);
                i.putExtra("email", userName);
                i.putExtra("oldPass", mPassword);
                // The 206 result comes back through onActivityResult, which puts the new password
                // in the field and runs the login again.
                startActivityForResult(i, 206);
                break;
            case 501:
                AppUtil.showToast(LoginActivity.this, getString(R.string.internalServerErrorMsg));
                break;
            case 202:
                AppUtil.showToast(LoginActivity.this, getString(R.string.wrongEmailIDPwd));
                break;
            case 400:
                AppUtil.showToast(LoginActivity.this, getString(R.string.accessDenied));
                break;
            default:
                AppUtil.showToast(LoginActivity.this, mResponseVO.getResponse());
                break;

        }
    }


    /**
     * Called after a successful access check. It may queue a vitals schema refresh, stores the
     * patient records in the database, and then saves the patient id, registration id and user
     * name in the "Nutrition" preferences.
     */
    private void saveUserDetails(ResponseVO mResponseVO) {

        SharedPreferences mSettings = getSharedPreferences("Nutrition", MODE_PRIVATE);

        ComplexPreferences mPreferences = getReferenceToSharedPreference();
        Log.d(TAG,"responseHandler>>mPreferences=" + mPreferences);
        Date storedVersion = null;

        if (mPreferences != null) {
            Log.d(TAG,"responseHandler>>mPreferences not null");
            // getReferenceToSharedPreference always builds a new object, so this branch always
            // runs, and storedVersion holds the stored KEY_VERSION long as a Date.
            storedVersion = new Date(mPreferences.getLongValue(Constants.KEY_VERSION));
        }
        // The schema request runs in the background, and the database writes below do not wait for
        // it.
        getSchemaForVitals(mResponseVO.getVersion(), storedVersion);


        DatabaseHandler mDatabaseHandler = DatabaseHandler.dbInit(this);
        mDatabaseHandler.insertUsers(mResponseVO.getPatientUserVO());
        try {
            // The patient id is read back from the database after the insert rather than taken
            // from the reply.
            long patientId = mDatabaseHandler.getLoggedInPatientId();
            SharedPreferences.Editor editor = mSettings.edit();
            editor.putLong("K_CURRENT_PATIENT_ID", patientId);
            editor.putString("registrationID", mResponseVO.getDefaultRegId());
            editor.putString("USERNAME", mEmailView.getText().toString().trim());
            // The password is not kept; one that an earlier version stored is dropped.
            editor.remove("PASSWORD");
            // apply writes in the background, unlike the commit used when storing the tokens.
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the same preference file that the schema-key and version writers use, so reads here
     * see their last saved values.
     */
    private ComplexPreferences getReferenceToSharedPreference() {
        return new ComplexPreferences(LoginActivity.this, "vitalsSchemaKeysPrefFileName", Context.MODE_PRIVATE);
    }

    private void getSchemaForVitals(Date incomingVersion, Date storedVersion) {
        Log.d(TAG,"In getSchemaForVitals()>>incomingVersion=" + incomingVersion);
        Log.d(TAG,"In getSchemaForVitals()>>storedVersion=" + storedVersion);
        // Fetches the schema when the server sends no version or a version whose time differs from
        // the stored one. Two dates holding the same millisecond value compare as 0, and no
        // request is queued.
        if (incomingVersion == null || incomingVersion.compareTo(storedVersion) != 0) {
            mRequestQueue.add(callNutritionVitalSchemaWebservice());
        }
    }

    /**
     * Writes the schema attribute rows for recordType into the schema database, and skips a null
     * or empty list.
     */
    private void handleSchemaResponse(ResponseVO mResponseVO, String recordType) {
        if (mResponseVO.getCode() == 0) {
            // read schemas
            SchemaDatabaseHandler mSchemaDatabaseHandler = SchemaDatabaseHandler.dbInit(this);
            ArrayList<RecordSchemaAttributes> attributesList = mResponseVO.getSchemaAttributeList();

            if (!(attributesList == null || attributesList.size() == 0)) {

                try {
                    // An insert failure is printed and ignored, so the caller still saves the
                    // label dictionary and version afterwards.
                    mSchemaDatabaseHandler.insertSchemaDataInDB(attributesList, recordType);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores the label dictionary in the vitals schema preference file through
     * ComplexPreferences.putKey.
     */
    public void storeSchemaKeysLocallyInSharedPreference(HashMap<String, String> labelDictionary) {
        ComplexPreferences mPreferences = new ComplexPreferences(this, "vitalsSchemaKeysPrefFileName", Context.MODE_PRIVATE);
        mPreferences.putKey(labelDictionary);
    }

    private void saveVersionInSharedPreference(Date mVersion) {
        // A null version is not written, so the earlier saved value stays and the next login
        // compares against it. The date is saved as epoch milliseconds, which saveUserDetails
        // turns back into a Date with new Date(long).
        if (mVersion != null) {
            ComplexPreferences mPreferences = new ComplexPreferences(this, "vitalsSchemaKeysPrefFileName", Context.MODE_PRIVATE);
            mPreferences.putLongValue(Constants.KEY_VERSION, mVersion.getTime());
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // 206 is the update-password screen. On RESULT_OK its updated_password extra fills the
        // password field and the login runs again with the user name still in the email field.
        if (requestCode == 206) {
            if (resultCode == RESULT_OK) {
                mPasswordView.setText(data.getStringExtra("updated_password"));
                attemptLogin();
            } else {
                AppUtil.showDialog(LoginActivity.this, "Update password failed, please try login again.");
            }

        } else if (requestCode == 2000) {
            // Only the result code is checked here; data is not read.
            if (resultCode == RESULT_OK) {
                AppUtil.showDialog(LoginActivity.this, getString(R.string.registration_success));
            }
        } else if (requestCode == 5) {
            // Code 5 covers both forgot-password and registration. The returned userName fills the
            // email field whatever the result code, and when data is null the field is left
            // unchanged.
            if (data != null) {
                String userName = data.getStringExtra("userName");
                Log.d(TAG, "userNameis = " + userName);
                mEmailView.setText(userName);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the registration service only when AppUtil reports Play services as available. It
     * runs at launch and again after a successful access check.
     */
    private void sendGCMKey() {
        if (AppUtil.checkPlayServices(this)) {
            // start service for gcm
            Intent mIntent = new Intent(this, GCMRegistrationIntentService.class);
            startService(mIntent);
        }
    }

    /**
     * POSTs patientId and orgId to the organisation-access endpoint. Any non-null body counts as
     * success and passes the earlier verify-login reply, not this body, to accessResponseHandler.
     */
    private StringRequest createVerifyAccessRequest(final ResponseVO mResponseVO) {
        Log.d(TAG,"createVerifyAccessRequest");
        Log.d(TAG,"https://www.service-host.example/patientAccess/checkOrgAccess");
        StringRequest stringReq = new StringRequest(Request.Method.POST, "https://www.service-host.example/patientAccess/checkOrgAccess", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "access response : " + response);
                if (response != null) {
                    Log.d(TAG, "Got webservice response");
                    accessResponseHandler(mResponseVO);
                    showProgress(false);

                } else {
                    showProgress(false);
                    AppUtil.showToast(LoginActivity.this, getString(R.string.networkError));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Json response : " + error.getMessage());
                showProgress(false);

                // Error types are tested in order; NoConnectionError is a NetworkError, so the two
                // share one branch. A ServerError or AuthFailureError falls through to the last
                // test, and with a null message it opens the add-organisation dialog.
                if (error instanceof TimeoutError) {
                    Log.d(TAG + "_OnErrorResponse", "TimeoutError");
                    AppUtil.showToast(LoginActivity.this, "TimeoutError");
                    sendBroadcast(new Intent("close"));
                } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                    Log.d(TAG + "_OnErrorResponse", "NoConnectionError");
                    AppUtil.showToast(LoginActivity.this, getString(R.string.networkError));
                    sendBroadcast(new Intent("close"));

                } else if (error instanceof ParseError) {
                    sendBroadcast(new Intent("close"));
                    Log.d(TAG + "_OnErrorResponse", "ParseError");
                } else if (error.getMessage() == null) {
                    // no access to the organisation yet; offer to add it
                    askToAddOrg(mResponseVO).show();
                }
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> mParams = new HashMap<>();
                // Takes the patient id from the first entry of the verify-login user list; an
                // empty list throws here when Volley builds the body.
                mParams.put("patientId", String.valueOf(mResponseVO.getPatientUserVO().get(0).getPatientId()));
                // orgId comes from the doc_org_id string resource rather than from any reply.
                mParams.put("orgId", getString(R.string.doc_org_id));

                return mParams;
            }
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return AppUtil.addHeadersForApp(LoginActivity.this, super.getHeaders());
            }
        };
        // Same retry policy as the verify-login request: a 10-second first try and one 20-second
        // retry.
        stringReq.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        return stringReq;
    }

    /**
     * Uses the same code mapping as responseHandler except for 0, which completes the login. Code
     * 0 saves user details, queues the profile-details request, restarts the registration service,
     * and then opens the help pager or the main screen depending on the is_medicine_visisble flag.
     */
    private void accessResponseHandler(ResponseVO mResponseVO) {
        Log.d(TAG,"Inside responseHandler");
        switch ((int) mResponseVO.getCode()) {
            case 0:
                // Runs before the profile request is queued, so the patient records, id and user
                // name are already saved when it goes out.
                saveUserDetails(mResponseVO);
                BaseLogAnalyticsEvents.createCustomEvent(FireBaseEvents.HELP_CLICKED);
                mRequestQueue.add(AppUtil.createProfileDetailsRequest(this));
                sendGCMKey();

                if (getResources().getBoolean(R.bool.is_medicine_visisble)) {
                    startActivity(new Intent(LoginActivity.this, HelpPager.class));
                    // finish takes the login screen off the back stack, so Back does not return
                    // here from the next screen.
                    finish();
                }else {

                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                }


                break;

            case 207:
                BaseLogAnalyticsEvents.createCustomEvent(FireBaseEvents.BASIC_PROFILE_CLICKED);
                Intent mI = new Intent(LoginActivity.this, ProfileRegistrationActivity.class);
                mI.putExtra("old_password", mPasswordView.getText().toString().trim());
                mI.putExtra("username", mEmailView.getText().toString().trim());
                startActivityForResult(mI, 207);
                break;
            case 206:
                BaseLogAnalyticsEvents.createCustomEvent(FireBaseEvents.UPDATE_PASSWORD_CLICKED);
                Intent i = new Intent(LoginActivity.this, UpadatePassWordActivity.class);
                i.putExtra("email", userName);
                i.putExtra("oldPass", mPassword);
                startActivityForResult(i, 206);
                break;
            case 501:
                AppUtil.showToast(LoginActivity.this, getString(R.string.internalServerErrorMsg));
                break;
            case 202:
                AppUtil.showToast(LoginActivity.this, getString(R.string.wrongEmailIDPwd));
                break;
            case 400:
                AppUtil.showToast(LoginActivity.this, getString(R.string.accessDenied));
                break;
            default:
                AppUtil.showToast(LoginActivity.this, mResponseVO.getResponse());
                break;

        }
    }

    /**
     * Builds, but does not show, a dialog offering to add the organisation. Its only button is OK,
     * which queues the add-access request with the same verify-login reply.
     */
    private AlertDialog askToAddOrg(final ResponseVO mResponseVO) {
        return new AlertDialog.Builder(this).setIcon(R.mipmap.launcher_icon).setTitle(getString(R.string.app_name))
                .setMessage("Add " + getString(R.string.app_name) + " to your Doctor List")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                        mRequestQueue.add(createAddOrgAccessRequest(mResponseVO));
                        dialog.cancel();


                    }

                }).create();
    }

    /**
     * POSTs patientId, orgId and profileId to the add-access endpoint. A non-null reply reruns
     * accessResponseHandler with the original verify-login reply, so a code of 0 there finishes
     * the login just as a passed access check would.
     */
    private StringRequest createAddOrgAccessRequest(final ResponseVO mResponseVO) {
        Log.d(TAG,"createAddOrgAccessRequest");
        Log.d(TAG,"https://www.service-host.example/patientAccess/addOrgAccess");
        StringRequest stringReq = new StringRequest(Request.Method.POST, "https://www.service-host.example/patientAccess/addOrgAccess", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "access response : " + response);
                if (response != null) {
                    Log.d(TAG, "Got webservice response");
                    accessResponseHandler(mResponseVO);
                    showProgress(false);

                } else {
                    showProgress(false);
                    AppUtil.showToast(LoginActivity.this, getString(R.string.networkError));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Json response : " + error.getMessage());
                showProgress(false);

                if (error instanceof TimeoutError) {
                    Log.d(TAG + "_OnErrorResponse", "TimeoutError");
                    AppUtil.showToast(LoginActivity.this, "TimeoutError");
                    sendBroadcast(new Intent("close"));
                } else if (error instanceof NoConnectionError || error instanceof NetworkError) {
                    Log.d(TAG + "_OnErrorResponse", "NoConnectionError");
                    AppUtil.showToast(LoginActivity.this, getString(R.string.networkError));
                    sendBroadcast(new Intent("close"));

                } else if (error instanceof ParseError) {
                    sendBroadcast(new Intent("close"));
                    Log.d(TAG + "_OnErrorResponse", "ParseError");
                } else if (error.getMessage() == null) {
                    // An error of another type with a null message shows a fixed dialog asking the
                    // user to contact support.
                    AppUtil.showDialog(LoginActivity.this,"There is an issue with accesing the doctor profile. Please mail us to support@app-help.example");

                }
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                final Map<String, String> mParams = new HashMap<>();
                // Uses the same patient id source as the access check, so an empty user list
                // throws here too.
                mParams.put("patientId", String.valueOf(mResponseVO.getPatientUserVO().get(0).getPatientId()));
                mParams.put("orgId", getString(R.string.doc_org_id));
                // profileId comes from the doc_profile_id string resource, which the access check
                // does not send.
                mParams.put("profileId", getString(R.string.doc_profile_id));

                return mParams;
            }
            /**
             * Passing some request headers
             */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                return AppUtil.addHeadersForApp(LoginActivity.this, super.getHeaders());
            }
        };
        // Same retry policy as the other chained requests: one retry, with Volley doubling the
        // 10-second timeout for it.
        stringReq.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        return stringReq;

    }


}
