/*
 * Exercises push-message handling and push-token registration by starting services directly under
 * Robolectric. push() starts GCMPushReceiverService with a JSON payload under a chosen extra key.
 * Tests then read the notification posted under id 123 and the activity its content intent would
 * open. The registration tests first seed the signed-in user through signedIn. They then run
 * GCMRegistrationIntentService or GcmRegistrationService and check the GCM preferences, the local
 * broadcast, and the registrations the backend recorded. setUp stores patient 1001 as current
 * before each test.
 */
package com.fentadex.nutrifi;

import static com.fentadex.nutrifi.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import clinic.BackendServer;

import com.fentadex.nutrifi.database.DatabaseHandler;
import com.fentadex.nutrifi.gcm.GCMPushReceiverService;
import com.fentadex.nutrifi.gcm.GCMRegistrationIntentService;
import com.fentadex.nutrifi.services.GcmRegistrationService;
import com.fentadex.nutrifi.services.NutrifiSyncService;
import com.fentadex.nutrifi.util.AppUtil;
import com.fentadex.nutrifi.vo.PatientUserVO;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private BackendServer backend;
    private Application app;
    /**
     * Robolectric's shadow of this manager records every posted notification, so tests can read
     * them back by id.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        backend = BackendServer.start();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // commit() writes synchronously, so the current patient id is stored before any service
        // reads it.
        app.getSharedPreferences("Nutrition", Context.MODE_PRIVATE).edit().putLong("K_CURRENT_PATIENT_ID", 1001).commit();
    }

    private void signedIn(long userProfileId) {
        // Builds a single PatientUserVO with patient 1001 and the given profile id, which lets
        // each test choose whose id the registration request carries.
        List<PatientUserVO> users = AppUtil.getGson().fromJson("[{\"patientId\":1001,\"userProfileId\":" + userProfileId + "}]",
                new TypeToken<List<PatientUserVO>>() {}.getType());
        DatabaseHandler.dbInit(app).insertUsers(users);
    }

    private static void start(Class<? extends Service> service, Intent intent) {
        // create() followed by startCommand(0, 1) runs onCreate and then onStartCommand with flags
        // 0 and start id 1, as the system would for a started service.
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    private void push(String key, String json) {
        // The extra key picks the handling path: "GCMmessage" carries a plain event, and
        // "GCMGroupChallangeMessage" carries a group message wrapping an event.
        start(GCMPushReceiverService.class, new Intent(app, GCMPushReceiverService.class).putExtra("from", "100000000001").putExtra(key, json));
    }

    private String openedBy(Notification notification) {
        // The PendingIntent's saved intent names the activity a tap on the notification would
        // open.
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void eachEventTypeNotifiesWithItsScreen() {
        // Pairs of event type and expected activity simple name; EMERGENCY and QA share
        // AskExpertActivity, and RECORD_COMMENT and E_PRESCRIPTION share MyUploadReportsActivity.
        String[][] events = {{"PROMOTION", "MainActivity"}, {"EMERGENCY", "AskExpertActivity"}, {"APPOINTMENT", "AppointmentListActivity"},
                {"QA", "AskExpertActivity"}, {"RECORD_COMMENT", "MyUploadReportsActivity"}, {"DOCTOR_CHAT", "ChatActivity"},
                {"E_PRESCRIPTION", "MyUploadReportsActivity"}};
        for (String[] event : events) {
            // Every event posts under the same id 123, so clearing first ensures the notification
            // read below comes from this iteration.
            notifications.cancelAll();
            push("GCMmessage", "{\"eventType\":\"" + event[0] + "\",\"title\":\"News\",\"textLong\":\"About " + event[0] + "\"}");
            Notification notification = shadowOf(notifications).getNotification(123);
            assertEquals("About " + event[0], shadowOf(notification).getContentText().toString());
            assertEquals("com.fentadex.nutrifi." + event[1], openedBy(notification));
        }
    }

    @Test
    public void invitationEmptyAndUnknownMessagesNotifyNothing() {
        // An INVITATION event, an empty body and an unknown type must all be ignored, as must a
        // group message whose inner event is PROMOTION rather than CHALLENGES.
        push("GCMmessage", "{\"eventType\":\"INVITATION\",\"title\":\"Join\",\"textLong\":\"Join us\"}");
        push("GCMmessage", "");
        push("GCMmessage", "{\"eventType\":\"SOMETHING_ELSE\",\"title\":\"?\",\"textLong\":\"?\"}");
        push("GCMGroupChallangeMessage", "{\"orgId\":101,\"gcmMessageVO\":{\"eventType\":\"PROMOTION\",\"title\":\"x\",\"textLong\":\"x\"}}");
        assertEquals(0, shadowOf(notifications).size());
        // None of these messages may start a service either.
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void groupChallengeOpensAnimationAndSyncRefreshesProfile() throws Exception {
        String challenge = "{\"orgId\":101,\"gcmMessageVO\":{\"eventType\":\"CHALLENGES\",\"title\":\"Walk 5k\",\"textLong\":\"New group challenge\"}}";
        push("GCMGroupChallangeMessage", challenge);
        Notification notification = shadowOf(notifications).getNotification(123);
        assertEquals("com.fentadex.nutrifi.AnimationActivity", openedBy(notification));
        // The entire group message is passed on to AnimationActivity as a JSON string under the
        // same extra key.
        JsonObject passed = AppUtil.getGson().fromJson(shadowOf(notification.contentIntent).getSavedIntent()
                .getStringExtra("GCMGroupChallangeMessage"), JsonObject.class);
        assertEquals("Walk 5k", passed.getAsJsonObject("gcmMessageVO").get("title").getAsString());

        // A challenge also requests a sync; Robolectric only records started services, so the test
        // runs the sync service itself.
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals(NutrifiSyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals(NutrifiSyncService.ACTION_APP, sync.getAction());
        start(NutrifiSyncService.class, sync);
        SharedPreferences nutrition = app.getSharedPreferences("Nutrition", Context.MODE_PRIVATE);
        idleUntil(() -> nutrition.getString("PROFILE_DETAILS", "").contains("Asha Rao"));
    }

    @Test
    public void registrationAtLoginSendsTokenStoresItAndBroadcasts() throws Exception {
        signedIn(2001);
        // An AtomicReference is used because the receiver callback writes the token and the
        // polling lambda reads it, and both need an effectively final holder.
        AtomicReference<String> broadcastToken = new AtomicReference<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcastToken.set(intent.getStringExtra("token"));
            }
        }, new IntentFilter("RegistrationSuccess"));
        start(GCMRegistrationIntentService.class, new Intent(app, GCMRegistrationIntentService.class));
        SharedPreferences gcm = AppUtil.getGcmPreferences(app);
        // Waits for both the broadcast and the stored preference, since either may happen first.
        idleUntil(() -> broadcastToken.get() != null && gcm.contains("registration_id"));
        assertEquals(broadcastToken.get(), gcm.getString("registration_id", null));
        // The first registration the backend received must carry the signed-in profile id and the
        // broadcast token.
        JsonObject registration = backend.pushRegistrations().get(0).getAsJsonObject();
        assertEquals(2001, registration.get("userProfileId").getAsLong());
        assertEquals(broadcastToken.get(), registration.get("registrationId").getAsString());
    }

    @Test
    public void mainScreenRetriesRegistrationUntilTheServerTakesIt() throws Exception {
        // The permission and a fixed device id let the registration include a deviceId field.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        SharedPreferences gcm = AppUtil.getGcmPreferences(app);
        // Building the main screen requests GcmRegistrationService; the same intent is then run
        // three times under different users.
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent registration = shadowOf(app).getNextStartedService();
        assertEquals(GcmRegistrationService.class.getName(), registration.getComponent().getClassName());

        // no user signed in: the token is cached and nothing is sent
        start(GcmRegistrationService.class, registration);
        idleUntil(() -> gcm.contains("gcm_token"));
        String token = gcm.getString("gcm_token", null);

        // a user the server does not know: its error answer leaves the token unsent
        signedIn(9999);
        // The TestSupport counter is taken before the start, so the wait ends once this single
        // request has completed.
        AtomicInteger finished = TestSupport.finishedRequests();
        start(GcmRegistrationService.class, registration);
        idleUntil(() -> finished.get() == 1);
        assertFalse(gcm.getBoolean("sentTokenToServer", false));
        // The backend refused the unknown profile id, so it recorded nothing.
        assertEquals(0, backend.pushRegistrations().size());

        signedIn(2001);
        start(GcmRegistrationService.class, registration);
        // With a known user, the token cached on the first run is finally sent along with the
        // device id, and sentTokenToServer is set.
        idleUntil(() -> gcm.getBoolean("sentTokenToServer", false));
        JsonObject saved = backend.pushRegistrations().get(0).getAsJsonObject();
        assertEquals(token, saved.get("registrationId").getAsString());
        assertEquals("356938035643809", saved.get("deviceId").getAsString());
    }

    @Test
    public void registrationWithoutPhoneStatePermissionIsStillSent() throws Exception {
        signedIn(2001);
        // No phone-state permission is granted in this test, yet the registration must still go
        // out.
        start(GcmRegistrationService.class, new Intent(app, GcmRegistrationService.class));
        idleUntil(() -> AppUtil.getGcmPreferences(app).getBoolean("sentTokenToServer", false));
        assertEquals(2001, backend.pushRegistrations().get(0).getAsJsonObject().get("userProfileId").getAsLong());
    }
}
