/*
 * Scans for iBeacon and Eddystone devices through the Kontakt ProximityManager and posts a welcome
 * notification when a device's unique id contains one of four fixed substrings. onCreate builds
 * and configures the manager, the first onStartCommand connects and starts scanning, and each scan
 * run is bounded by a delayed disconnect and stopSelf. The service shares the "Nutrition"
 * preferences with the geofence handler: "scan_status" marks a match, and "bluetooth_status" says
 * whether Bluetooth was on at geofence entry, which decides whether a match turns Bluetooth off.
 * When scanning stops without a match, the service calls startService on itself or enables
 * Bluetooth.
 */
package com.fentadex.nutrifi.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fentadex.nutrifi.HealthParameterActivity;
import com.fentadex.nutrifi.util.Constants;
import com.fentadex.vipulverma.R;
import com.kontakt.sdk.android.ble.configuration.ScanMode;
import com.kontakt.sdk.android.ble.configuration.ScanPeriod;
import com.kontakt.sdk.android.ble.connection.OnServiceReadyListener;
import com.kontakt.sdk.android.ble.exception.ScanError;
import com.kontakt.sdk.android.ble.manager.ProximityManager;
import com.kontakt.sdk.android.ble.manager.ProximityManagerFactory;
import com.kontakt.sdk.android.ble.manager.listeners.EddystoneListener;
import com.kontakt.sdk.android.ble.manager.listeners.IBeaconListener;
import com.kontakt.sdk.android.ble.manager.listeners.ScanStatusListener;
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleEddystoneListener;
import com.kontakt.sdk.android.ble.manager.listeners.simple.SimpleIBeaconListener;
import com.kontakt.sdk.android.common.profile.IBeaconDevice;
import com.kontakt.sdk.android.common.profile.IBeaconRegion;
import com.kontakt.sdk.android.common.profile.IEddystoneDevice;
import com.kontakt.sdk.android.common.profile.IEddystoneNamespace;

import java.util.concurrent.TimeUnit;

public class BackgroundScanService extends Service {

    /**
     * Delay from each stopAfterDelay call to the forced disconnect and stopSelf: 30 seconds, that
     * is 30000 ms.
     */
    private static final long TIMEOUT = TimeUnit.SECONDS.toMillis(30); // 0.5 min.

    /**
     * Created in onCreate and set to null after disconnect in onDestroy or when onScanStop handles
     * a match; the null checks in both places cover the other path having run first.
     */
    private ProximityManager proximityManager;
    /**
     * A Service is constructed on the main thread, so this handler runs the delayed stop runnables
     * there; removeCallbacksAndMessages(null) drops all of them at once.
     */
    private final Handler handler = new Handler();
    private int devicesCount;
    /**
     * Set after the first start command so that later startService calls on the same instance
     * neither connect again nor schedule another timeout.
     */
    private boolean isRunning;


    @Override
    public void onCreate() {
        super.onCreate();
        Log.e("onCreate1", "onCreate");
        // The manager must exist before any onStartCommand, since startScanning uses it without a
        // null check.
        setupProximityManager();
        isRunning = false;
    }

    /**
     * Setup the proximity manager.
     *
     */
    private void setupProximityManager() {
        // Listeners are attached here, before connect, so discoveries and status changes from the
        // very first scan reach them.
        proximityManager = ProximityManagerFactory.create(this);
        // Configure proximity manager basic options
        proximityManager.configuration()
                // Using ranging for continuous scanning or MONITORING for scanning with intervals
                .scanPeriod(ScanPeriod.RANGING)
                // Using BALANCED for best performance/battery ratio
                .scanMode(ScanMode.BALANCED);
        // Setting IBeacon Listener for proximityManager
        proximityManager.setIBeaconListener(createIBeaconListener());
        // Setting Eddystone Listener for proximityManager
        proximityManager.setEddystoneListener(createEddystoneListener());
        // setting ScanStatus Listener for proximityManager
        proximityManager.setScanStatusListener(createScanStatusListener());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("onStartCommand1", "onStartCommand");
        // A repeated start, for example from the geofence handler or from onScanStop, returns
        // here; START_STICKY asks the system to recreate the service if its process is killed.
        if (isRunning) return START_STICKY;
        startScanning();
        isRunning = true;
        return START_STICKY;
    }

    /** Start scanning for beacons. */
    private void startScanning() {

        // connect binds to the SDK's scanning service asynchronously, so scanning begins only in
        // onServiceReady, not when this call returns.
        proximityManager.connect(new OnServiceReadyListener() {
            @Override
            public void onServiceReady() {
                proximityManager.startScanning();
                devicesCount = 0;

            }
        });
        // The timeout is scheduled right away, so it counts from the start command, not from the
        // moment scanning actually begins.
        stopAfterDelay();
    }

    /* Stop scanning after set timeout. */
    private void stopAfterDelay() {
        // Each call posts a new runnable without cancelling earlier ones, so the earliest pending
        // one stops the service: a start at 0 s schedules a stop at 30 s, a match at 10 s adds one
        // at 40 s, and the service still stops at 30 s.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Ends the scan first; stopSelf then leads to onDestroy, which clears the
                // remaining runnables and disconnects again if the manager is still set.
                proximityManager.disconnect();
                stopSelf();
            }
        }, TIMEOUT);
    }

    /** Return a listener of iBeacon devices. */
    private IBeaconListener createIBeaconListener() {
        return new SimpleIBeaconListener() {
            @Override
            public void onIBeaconDiscovered(
                    IBeaconDevice ibeacon,
                    IBeaconRegion region
            ) {
                Log.i("BackgroundScanService", "onIBeaconDiscovered: " + ibeacon.toString());

                // A device matches when its unique id contains any of the four substrings;
                // contains compares case-sensitively.
                if (ibeacon.getUniqueId().contains("VAau") || (ibeacon.getUniqueId().contains("civW") ) || (ibeacon.getUniqueId().contains("3NwO") ) ||( ibeacon.getUniqueId().contains("uAsC"))) {
                    showNotificationPavan(getString(R.string.doc_name));
                    Log.e("string", "Last scanned device :" + ibeacon.getAddress());
                    // commit writes synchronously, so the match flag is stored before onScanStop
                    // reads it to choose between rescanning and shutting down.
                    getSharedPreferences("Nutrition", MODE_PRIVATE).edit().putBoolean("scan_status", true).commit();
                    // A false or absent bluetooth_status means Bluetooth was off at geofence entry
                    // and was turned on only for scanning, so it is switched back off.
                    if (!getSharedPreferences("Nutrition", MODE_PRIVATE).getBoolean("bluetooth_status", false)) {
                        BluetoothAdapter.getDefaultAdapter().disable();
                    }
                    // Adds another timeout counted from this match; the one scheduled at start
                    // still applies.
                    stopAfterDelay();
                }
            }
        };
    }

    /* Return a listener of Eddystone devices. */
    private EddystoneListener createEddystoneListener() {
        return new SimpleEddystoneListener() {
            @Override
            public void onEddystoneDiscovered(
                    IEddystoneDevice eddystone,
                    IEddystoneNamespace namespace
            ) {
                Log.i("BackgroundScanService", "onEddystoneDiscovered: " + eddystone.toString());
                // Same matching rule and side effects as the iBeacon listener; the log and the
                // preference write run in the other order, with no effect on the result.
                if (eddystone.getUniqueId().contains("VAau") || (eddystone.getUniqueId().contains("civW") ) || ( eddystone.getUniqueId().contains("3NwO") ) ||( eddystone.getUniqueId().contains("uAsC"))) {
                    showNotificationPavan(getString(R.string.doc_name));
                    getSharedPreferences("Nutrition", MODE_PRIVATE).edit().putBoolean("scan_status", true).commit();
                    Log.e("string", "Last scanned device :" + eddystone.getAddress());
                    if (!getSharedPreferences("Nutrition", MODE_PRIVATE).getBoolean("bluetooth_status", false)) {
                        BluetoothAdapter.getDefaultAdapter().disable();
                    }
                    stopAfterDelay();
                }
            }
        };
    }

    /** Return a listener of scan status changes. */
    private ScanStatusListener createScanStatusListener() {
        return new ScanStatusListener() {
            @Override
            public void onScanStart() {
                Log.e("onScanStart", "onScanStart");
            }

            @Override
            public void onScanStop() {
                Log.e("onScanStop", "onScanStop");
                // A false or absent scan_status means no device matched during this scan, so
                // scanning is kept going.
                if( !getSharedPreferences("Nutrition", MODE_PRIVATE).getBoolean("scan_status",false)  ) {
                    if(BluetoothAdapter.getDefaultAdapter().isEnabled()){
                        Log.e("BackgroundScanService", "Enabled");
                        // Bluetooth is on: startService on this class reaches onStartCommand,
                        // which starts a new scan only on an instance whose isRunning is still
                        // false.
                        startService(new Intent(getApplicationContext(), BackgroundScanService.class));
                    }
                    else{
                        Log.e("BackgroundScanService", "Not Enabled");
                        // Bluetooth is off: enable only requests an asynchronous switch, and this
                        // branch starts no new scan.
                        BluetoothAdapter.getDefaultAdapter().enable();
                    }
                }
                else{
                    // A beacon matched. Put Bluetooth back the way it was at geofence entry and
                    // stop the service.
                    if (!getSharedPreferences("Nutrition", MODE_PRIVATE).getBoolean("bluetooth_status", false)) {
                        BluetoothAdapter.getDefaultAdapter().disable();
                        // Both branches stop this service: stopSelf here, stopService on its own
                        // class below.
                        stopSelf();
                    }
                    else{
                        stopService(new Intent(getApplicationContext(), BackgroundScanService.class));
                    }
                    // Dropping the pending timeout runnables keeps them from calling disconnect on
                    // the manager after it is set to null below.
                    handler.removeCallbacksAndMessages(null);
                    if (proximityManager != null) {
                        proximityManager.disconnect();
                        proximityManager = null;
                    }
                }
            }

            @Override
            public void onScanError(ScanError scanError) {
                Log.e("onScanError", "onScanError");
            }

            @Override
            public void onMonitoringCycleStart() {
                Log.e("onMonitoringCycleStart", "onMonitoringCycleStart");
            }

            @Override
            public void onMonitoringCycleStop() {
                Log.e("onMonitoringCycleStop", "onMonitoringCycleStop");
            }
        };
    }

    @Override
    public void onDestroy() {
        Log.e("onDestroy1", "onDestroy");
        // Pending timeouts are removed first so none of them runs after the service is destroyed.
        handler.removeCallbacksAndMessages(null);
        if (proximityManager != null) {
            proximityManager.disconnect();
            proximityManager = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started service only; returning null means clients cannot bind to it.
        return null;

    }

    /**
     * Builds and posts the welcome notification with msg as its text; tapping it opens
     * HealthParameterActivity. On Android 8.0 and later the channel is registered first, and
     * registering an existing channel id again does not change its importance, lights or
     * vibration. The fixed id 1 makes each call replace the previous notification from this
     * method, while the geofence handler's id 3 lets its notification show alongside.
     */
    public void showNotificationPavan(String msg) {
        NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(Constants.CHANNEL_ID, Constants.CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // Alternating off and on durations in milliseconds, beginning with a 100 ms wait.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setShowBadge(false);
            mNotifyManager.createNotificationChannel(notificationChannel);
        }
        Intent intent = new Intent(this, HealthParameterActivity.class);
        // Together these flags bring an existing HealthParameterActivity in the task to the top,
        // clearing activities above it, and hand it the intent through onNewIntent instead of
        // creating another instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls, updating
        // its extras each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.mipmap.launcher_icon);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());
        // On Android 8.0 and later a notification shows only on a registered channel, so this id
        // must match the channel created above.
        mBuilder.setChannelId(Constants.CHANNEL_ID);
        mBuilder.setSmallIcon(R.mipmap.profile_pic);
        mBuilder.setLargeIcon(largeIcon);

        mBuilder.setContentTitle("Welcome to NORTHWIND HEALTH");
        mBuilder.setContentText(msg);
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setStyle(new NotificationCompat.BigTextStyle());
        mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        mBuilder.setAutoCancel(true);
        Notification notification = mBuilder.build();
        mNotifyManager.notify(1, notification);
    }

}
