/*
 * Drives the login screen under Robolectric and checks each way a sign-in can end. Most tests go
 * through signIn, which builds the activity, fills both fields and clicks the button. The answer
 * arrives asynchronously, so tests then wait with idleUntil until it shows up as a started screen,
 * a toast, a dialog, or stored preferences and database rows. Between attempts, tests edit backend
 * user records to steer what the server answers. awaitStarted consumes each started intent, so a
 * test that signs in several times sees each screen in turn.
 */
package com.fentadex.nutrifi;

import static com.fentadex.nutrifi.TestSupport.idleUntil;
import static com.fentadex.nutrifi.TestSupport.latestDialogMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import clinic.BackendServer;

import com.fentadex.nutrifi.database.DatabaseHandler;
import com.fentadex.nutrifi.database.SchemaDatabaseHandler;
import com.fentadex.nutrifi.util.Constants;
import com.fentadex.vipulverma.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Handle on the test backend: tests change user records through it and read back what the app
     * sent.
     */
    private BackendServer backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        // Granted for every test, so each activity built here already has phone-state access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private LoginActivity launch() {
        // The activity receives the same intent the launcher would send, so code that reads its
        // launch intent sees the usual launcher action and category.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() runs create, start and resume, so views exist and click listeners are attached
        // before the test types or clicks.
        return Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
    }

    private LoginActivity signIn(String email, String password) {
        LoginActivity activity = launch();
        type(activity, email, password);
        // The click runs input validation and, when that passes, starts the network request; its
        // result comes later, so callers must wait for it.
        activity.findViewById(R.id.sign_in_button).performClick();
        return activity;
    }

    private static void type(Activity activity, String email, String password) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
    }

    private Intent awaitStarted(Class<? extends Activity> screen) throws InterruptedException {
        // Peeking waits without consuming the intent; getNextStartedActivity then removes it, so
        // the next call in the same test sees the following screen.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return started;
    }

    @Test
    public void launcherOpensLoginScreen() {
        LoginActivity activity = launch();
        assertEquals("Welcome to Northwind Health's App", ((TextView) activity.findViewById(R.id.doc_text)).getText().toString());
        // All five entry points of the login form must be visible on a fresh launch.
        for (int id : new int[]{R.id.email, R.id.password, R.id.sign_in_button, R.id.forgetpasswordtext, R.id.register_button}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void signInKeepsUserTokenAndSchemaThenOpensMain() throws Exception {
        LoginActivity activity = signIn("asha@example.com", "secret12");
        // The expected screen depends on a boolean resource: when is_medicine_visisble is true,
        // sign-in opens HelpPager, otherwise MainActivity.
        awaitStarted(app.getResources().getBoolean(R.bool.is_medicine_visisble) ? HelpPager.class : MainActivity.class);
        // A successful sign-in must also close the login screen.
        assertTrue(activity.isFinishing());

        SharedPreferences nutrition = app.getSharedPreferences("Nutrition", Context.MODE_PRIVATE);
        // The server's ids and bearer token end up in the "Nutrition" preferences; the token must
        // be 36 characters long, and no "PASSWORD" key may be written.
        assertEquals(1001, nutrition.getLong("K_CURRENT_PATIENT_ID", 0));
        assertEquals("bearer", nutrition.getString("token_type", null));
        assertEquals(36, nutrition.getString("access_token", "").length());
        assertFalse(nutrition.contains("PASSWORD"));
        // The same patient and user ids must also be recorded in the user database.
        DatabaseHandler users = DatabaseHandler.dbInit(app);
        assertEquals(1001, users.getLoggedInPatientId());
        assertEquals(2001, users.getLoggedInUserId());

        SchemaDatabaseHandler schema = SchemaDatabaseHandler.dbInit(app);
        // The schema download finishes after the screen change, so the test polls until exactly
        // three fitness-vitals attributes are stored.
        idleUntil(() -> DatabaseUtils.queryNumEntries(schema.getReadableDatabase(), "schema_attributes",
                "record_type = ?", new String[]{Constants.RECORD_TYPE_FITNESS_VITALS}) == 3);
        SharedPreferences schemaKeys = app.getSharedPreferences("vitalsSchemaKeysPrefFileName", Context.MODE_PRIVATE);
        assertEquals("Weight", schemaKeys.getString("weight", null));
        // The schema version is kept as a long that must equal the value the backend sent.
        assertEquals(1793491200000L, schemaKeys.getLong(Constants.KEY_VERSION, 0));
        // Profile details are fetched separately and land in PROFILE_DETAILS later, so this needs
        // its own wait.
        idleUntil(() -> nutrition.getString("PROFILE_DETAILS", "").contains("Asha Rao"));
    }

    @Test
    public void badInputShowsFieldErrorsAndSendsNothing() {
        String[][] cases = {
                {"a@b.c", "secret12", "email", app.getString(R.string.error_email_length)},
                {"asha@example.com", "", "password", app.getString(R.string.error_field_required)},
                {"asha@example.com", "abc", "password", "This field is to short"},
                {"ashaexample", "secret12", "email", app.getString(R.string.error_invalid_email)},
        };
        for (String[] c : cases) {
            LoginActivity activity = signIn(c[0], c[1]);
            int field = c[2].equals("email") ? R.id.email : R.id.password;
            assertEquals(c[3], String.valueOf(((EditText) activity.findViewById(field)).getError()));
            // No dialog of any kind may appear; this is how the test checks that no request went
            // out.
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void offlineShowsNoInternetDialog() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        signIn("asha@example.com", "secret12");
        assertEquals(app.getString(R.string.noInternet), latestDialogMessage());
    }

    @Test
    public void refusedSignInsShowTheirToasts() throws Exception {
        // Each pair holds a "state" value set on the backend user and the string resource of the
        // toast that state must produce.
        Object[][] cases = {{202, R.string.wrongEmailIDPwd}, {400, R.string.accessDenied}, {501, R.string.internalServerErrorMsg}};
        for (Object[] c : cases) {
            // The state is changed on the same user before every attempt, so each new sign-in gets
            // a different refusal.
            backend.user("asha@example.com").addProperty("state", (Integer) c[0]);
            String expected = app.getString((Integer) c[1]);
            LoginActivity activity = signIn("asha@example.com", "secret12");
            idleUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
            // A refused sign-in must leave the login screen open.
            assertFalse(activity.isFinishing());
        }
        // A wrong password for the same user must produce the auth_error toast.
        signIn("asha@example.com", "wrong-password");
        idleUntil(() -> app.getString(R.string.auth_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void accountStatesOpenTheirScreens() throws Exception {
        // Three backend accounts each lead to their own screen; the credential extras use
        // different key names per screen (old_password/username, email/oldPass, username).
        signIn("change@example.com", "secret12");
        Intent change = awaitStarted(ChangePassWordActivity.class);
        assertEquals("secret12", change.getStringExtra("old_password"));
        assertEquals("change@example.com", change.getStringExtra("username"));

        signIn("update@example.com", "secret12");
        Intent update = awaitStarted(UpadatePassWordActivity.class);
        assertEquals("update@example.com", update.getStringExtra("email"));
        assertEquals("secret12", update.getStringExtra("oldPass"));

        signIn("profile@example.com", "secret12");
        assertEquals("profile@example.com", awaitStarted(ProfileRegistrationActivity.class).getStringExtra("username"));
    }

    @Test
    public void withoutOrgAccessTheDialogAddsTheDoctorAndSignsIn() throws Exception {
        // A phone-number login for a user without organisation access asks through a dialog to add
        // the doctor; accepting it must finish the sign-in.
        signIn("9876543210", "secret12");
        idleUntil(() -> "Add Northwind Health to your Doctor List".equals(latestDialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitStarted(MainActivity.class);
        // The backend must then hold the access record for exactly this id and organisation pair.
        assertTrue(backend.hasOrgAccess(1002, "101"));
    }

    @Test
    public void linkedScreensOpenAndTheirResultsComeBack() throws Exception {
        LoginActivity activity = launch();
        activity.findViewById(R.id.register_button).performClick();
        // The register and forgot-password links start their screens synchronously, so no wait is
        // needed before reading the next intent.
        assertEquals(RegistrationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.forgetpasswordtext).performClick();
        Intent forgot = shadowOf(app).getNextStartedActivity();
        assertEquals(ForgotPasswordActivity.class.getName(), forgot.getComponent().getClassName());
        // The forgot-password result's userName extra is copied into the email field.
        shadowOf(activity).receiveResult(forgot, Activity.RESULT_OK, new Intent().putExtra("userName", "asha@example.com"));
        assertEquals("asha@example.com", ((EditText) activity.findViewById(R.id.email)).getText().toString());

        activity = signIn("update@example.com", "secret12");
        Intent update = awaitStarted(UpadatePassWordActivity.class);
        // A cancelled password update shows a failure dialog and does not sign in.
        shadowOf(activity).receiveResult(update, Activity.RESULT_CANCELED, null);
        assertEquals("Update password failed, please try login again.", latestDialogMessage());

        // The backend user is reset to a normal state with the new password, so the retry with
        // "newpass1" is accepted.
        backend.user("update@example.com").addProperty("state", 0);
        backend.user("update@example.com").addProperty("password", "newpass1");
        // RESULT_OK with updated_password signs in again with that password and opens the main
        // screen.
        shadowOf(activity).receiveResult(update, Activity.RESULT_OK, new Intent().putExtra("updated_password", "newpass1"));
        awaitStarted(MainActivity.class);
    }
}
