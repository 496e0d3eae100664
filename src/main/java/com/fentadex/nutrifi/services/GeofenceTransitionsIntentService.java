/*
 * Reacts to geofence transitions delivered by Play services location: entering or dwelling starts
 * the beacon scan service when Bluetooth is on, or records that Bluetooth was off and turns it on.
 * Leaving posts a feedback notification, turns Bluetooth back off or stops the scan service, and
 * resets the match flag. It shares the "Nutrition" preferences "bluetooth_status" and
 * "scan_status" with BackgroundScanService, which reads them to decide whether to restore
 * Bluetooth after a match.
 */
package com.fentadex.nutrifi.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fentadex.nutrifi.FormFeedbackActivity;
import com.fentadex.nutrifi.util.Constants;
import com.fentadex.vipulverma.R;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

public class GeofenceTransitionsIntentService extends IntentService {
    public GeofenceTransitionsIntentService() {
        super("GeofenceTransitionsIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i("GeofenceTransitions", "onHandleIntent");
        // Builds the event from the Play services extras carried by the intent.
        GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

        // An error event is only logged; no Bluetooth or service change happens.
        if (geofencingEvent.hasError()) {
            Log.e("GeofenceTransitions", "Geofencing Error " + geofencingEvent.getErrorCode());
        } else {
            // Get the transition type.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // Test that the reported transition was of interest.
            switch (geofenceTransition) {
                // ENTER and DWELL share one branch, so a dwell after entry runs it again;
                // BackgroundScanService ignores the repeated start while its scan is running.
                case Geofence.GEOFENCE_TRANSITION_ENTER:
                case Geofence.GEOFENCE_TRANSITION_DWELL:
                    Log.e("GeofenceTransitions", "Entered the Location");
                    if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        Log.e("GeofenceTransitions", "Enabled");
                        startService(new Intent(getApplicationContext(), BackgroundScanService.class));
                        // true records that Bluetooth was already on, so leaving stops the scan
                        // service instead of turning Bluetooth off. A DWELL keeps a false record:
                        // then Bluetooth is on because ENTER turned it on.
                        boolean bluetoothWasOn = geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
                                || getSharedPreferences("Nutrition", MODE_PRIVATE).getBoolean("bluetooth_status", true);
                        // With no stored record, a DWELL reads the default true and stores that
                        // Bluetooth was on.
                        getSharedPreferences("Nutrition", MODE_PRIVATE).edit().putBoolean("bluetooth_status", bluetoothWasOn).commit();
                        // Clearing the match flag makes this visit count as unmatched until a
                        // beacon is found, so onScanStop keeps scanning.
                        getSharedPreferences("Nutrition", MODE_PRIVATE).edit().putBoolean("scan_status", false).commit();
                    } else {
                        Log.e("GeofenceTransitions", "Not Enabled");
                        // Recorded before enabling, so a later match or exit turns Bluetooth off
                        // again; enable only requests an asynchronous switch, and this branch
                        // starts no scan.
                        getSharedPreferences("Nutrition", MODE_PRIVATE).edit().putBoolean("bluetooth_status", false).commit();
                        BluetoothAdapter.getDefaultAdapter().enable();
                    }
                    break;

                case Geofence.GEOFENCE_TRANSITION_EXIT:
                    Log.e("GeofenceTransitions", "Exited the Location");
                    // The feedback notification is posted on each exit, whether or not a beacon
                    // matched.
                    showNotificationPavan(getString(R.string.doc_name));
                    // An absent record reads as false here, so Bluetooth is turned off on an exit
                    // with no recorded entry.
                    if (!getSharedPreferences("Nutrition", MODE_PRIVATE).getBoolean("bluetooth_status", false)) {
                        BluetoothAdapter.getDefaultAdapter().disable();
                    }
                    else{
                        // Bluetooth was on at entry, so it stays on and only the scan service is
                        // stopped.
                        stopService(new Intent(getApplicationContext(), BackgroundScanService.class));
                    }
                    // Reset so the next entry starts unmatched.
                    getSharedPreferences("Nutrition", MODE_PRIVATE).edit().putBoolean("scan_status", false).commit();
                    break;

                default:
                    // Any other transition value is only logged.
                    Log.e("GeofenceTransitions", "Error ");
            }
        }
    }

    /**
     * Same channel and layout as the scan service's welcome notification, but a tap opens
     * FormFeedbackActivity and the id is 3, so it does not replace that one, whose id is 1. Both
     * methods use request code 0, yet their intents target different activities, so they never
     * share one PendingIntent.
     */
    public void showNotificationPavan(String msg) {
        NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(Constants.CHANNEL_ID, Constants.CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setShowBadge(false);
            mNotifyManager.createNotificationChannel(notificationChannel);
        }
        Intent intent = new Intent(this, FormFeedbackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.launcher_icon);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());
        mBuilder.setChannelId(Constants.CHANNEL_ID);
        mBuilder.setSmallIcon(R.mipmap.profile_pic);
        mBuilder.setLargeIcon(largeIcon);
        mBuilder.setContentTitle("Thank you for visiting NORTHWIND HEALTH, Please Share your feedback!");
        mBuilder.setContentText(msg);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle());
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setAutoCancel(true);
        Notification notification = mBuilder.build();
        mNotifyManager.notify(3, notification);
    }
}
