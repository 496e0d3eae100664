/*
 * Robolectric tests of the clinic-visit flow. Geofence events sent to
 * GeofenceTransitionsIntentService decide whether Bluetooth is switched on and whether
 * BackgroundScanService is started or stopped. Beacon matches in the scan post notifications. The
 * Nutrition preferences record whether the user's Bluetooth was already on (bluetooth_status) and
 * whether a beacon matched (scan_status). Helpers build the intents and services; each test then
 * checks started or stopped services, notifications, Bluetooth state and those two flags.
 */
package com.fentadex.nutrifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.fentadex.nutrifi.services.BackgroundScanService;
import com.fentadex.nutrifi.services.GeofenceTransitionsIntentService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IEddystoneDevice;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ClinicVisitTest {

    private Application app;
    private SharedPreferences nutrition;
    private NotificationManager notifications;
    private BluetoothAdapter bluetooth;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nutrition = app.getSharedPreferences("Nutrition", Context.MODE_PRIVATE);
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        bluetooth = BluetoothAdapter.getDefaultAdapter();
        // The beacon list is static and outlives a single test, so it is emptied before each one
        // to keep beacons from leaking between tests.
        ProximityManager.BEACONS_IN_RANGE.clear();
    }

    // the intent the location host sends to the service: the event's extras, with each triggering
    // geofence as the bytes of its parcel
    private void geofence(String extra, int value) throws Exception {
        Geofence clinic = new Geofence.Builder().setRequestId("clinic").setCircularRegion(12.97, 77.59, 100)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setLoiteringDelay(60000)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
        // Marshalling writes the geofence as raw bytes; the parcel is recycled only after marshall
        // has copied them out.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) clinic).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        parcel.recycle();
        Intent intent = new Intent(app, GeofenceTransitionsIntentService.class).putExtra(extra, value)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
        GeofenceTransitionsIntentService service = Robolectric.buildService(GeofenceTransitionsIntentService.class, intent)
                .create().startCommand(0, 1).get();
        // An IntentService stops itself once its intent is handled, so waiting for that stop means
        // the event has been fully processed.
        TestSupport.idleUntil(() -> shadowOf(service).isStoppedBySelf());
    }

    private void transition(int transition) throws Exception {
        geofence("com.google.android.location.intent.extra.transition", transition);
    }

    /**
     * Only the unique id varies between tests, and it alone decides whether the scan treats a
     * beacon as a match.
     */
    private static IBeaconDevice iBeacon(String uniqueId) {
        return new IBeaconDevice() {
            public String getUniqueId() { return uniqueId; }
            public String getAddress() { return "C4:2A:11:00:00:01"; }
        };
    }

    /**
     * Returns the controller so that a test can later check whether the service stopped itself.
     */
    private ServiceController<BackgroundScanService> scan() {
        return Robolectric.buildService(BackgroundScanService.class).create().startCommand(0, 1);
    }

    private String openedBy(int id) {
        // Returns the activity class that the notification's tap intent would open: id 1 after a
        // beacon match, id 3 after leaving following a match.
        Notification notification = shadowOf(notifications).getNotification(id);
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void arrivingWithBluetoothOnStartsTheScan() throws Exception {
        shadowOf(bluetooth).setEnabled(true);
        transition(Geofence.GEOFENCE_TRANSITION_DWELL);
        assertEquals(BackgroundScanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(nutrition.getBoolean("bluetooth_status", false));
        // The default of true means this passes only if the service wrote false, not if it merely
        // left the key unset.
        assertFalse(nutrition.getBoolean("scan_status", true));
    }

    @Test
    public void arrivingWithBluetoothOffTurnsItOnAndLeavingRestoresIt() throws Exception {
        shadowOf(bluetooth).setEnabled(false);
        transition(Geofence.GEOFENCE_TRANSITION_ENTER);
        assertTrue(bluetooth.isEnabled());
        // Bluetooth was off before arrival, so false is stored and the exit will switch it back
        // off; no scan starts on entering.
        assertFalse(nutrition.getBoolean("bluetooth_status", true));
        assertNull(shadowOf(app).getNextStartedService());
        // staying inside: Bluetooth is on now, but only because the app turned it on
        transition(Geofence.GEOFENCE_TRANSITION_DWELL);
        assertFalse(nutrition.getBoolean("bluetooth_status", true));

        // Marks a beacon match, so that the exit posts the feedback notification and clears the
        // flag.
        nutrition.edit().putBoolean("scan_status", true).commit();
        transition(Geofence.GEOFENCE_TRANSITION_EXIT);
        assertEquals(FormFeedbackActivity.class.getName(), openedBy(3));
        assertFalse(bluetooth.isEnabled());
        assertFalse(nutrition.getBoolean("scan_status", true));
    }

    @Test
    public void leavingWithBluetoothLeftOnStopsTheScanAndErrorsOnlyLog() throws Exception {
        shadowOf(bluetooth).setEnabled(true);
        nutrition.edit().putBoolean("bluetooth_status", true).commit();
        transition(Geofence.GEOFENCE_TRANSITION_EXIT);
        // Because the user had Bluetooth on, leaving only stops the scan and leaves Bluetooth as
        // it was.
        assertEquals(BackgroundScanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(bluetooth.isEnabled());

        // Clears whatever the exit posted, so the count below reflects only the error event.
        notifications.cancelAll();
        geofence("gms_error_code", GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE);
        assertEquals(0, shadowOf(notifications).size());
        // The started-service queue was not drained after the exit, so null shows that neither
        // event started a scan.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void clinicBeaconWelcomesThePatient() {
        shadowOf(bluetooth).setEnabled(true);
        // bluetooth_status is unset here, so the service treats Bluetooth as switched on by the
        // app and turns it off after the match.
        ProximityManager.BEACONS_IN_RANGE.add(iBeacon("kX3NwOq"));
        ServiceController<BackgroundScanService> service = scan();
        assertEquals(HealthParameterActivity.class.getName(), openedBy(1));
        assertTrue(nutrition.getBoolean("scan_status", false));
        assertFalse(bluetooth.isEnabled());
        // turning Bluetooth off ended the scan, and with it the service
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void eddystoneMatchesAndOtherBeaconsAreIgnored() {
        shadowOf(bluetooth).setEnabled(true);
        nutrition.edit().putBoolean("bluetooth_status", true).commit();
        // zzzz is not a recognised id, so this scan must end by timeout rather than by a match.
        ProximityManager.BEACONS_IN_RANGE.add(iBeacon("zzzz"));
        ServiceController<BackgroundScanService> other = scan();
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(nutrition.getBoolean("scan_status", false));

        // the timeout ends the scan; with no match and Bluetooth on it asks for another scan
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The 30-second idle reaches the scan timeout only while that timeout is no longer than 30
        // seconds; raising it breaks these checks.
        assertTrue(shadowOf(other.get()).isStoppedBySelf());
        assertEquals(BackgroundScanService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // zzzz stays in the list, so this scan finds a match next to a non-matching beacon.
        ProximityManager.BEACONS_IN_RANGE.add(new IEddystoneDevice() {
            public String getUniqueId() { return "uAsC-entrance"; }
            public String getAddress() { return "C4:2A:11:00:00:02"; }
        });
        ServiceController<BackgroundScanService> match = scan();
        assertEquals(HealthParameterActivity.class.getName(), openedBy(1));
        // With bluetooth_status true, the match leaves Bluetooth on, unlike the unset case in
        // clinicBeaconWelcomesThePatient.
        assertTrue(bluetooth.isEnabled());

        // after a match the stop restores Bluetooth as it was: left on, the service is stopped
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The service is ended both through stopService, which the app's shadow records, and by
        // stopSelf, which is checked below.
        assertEquals(BackgroundScanService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(match.get()).isStoppedBySelf());
    }
}
