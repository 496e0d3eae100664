/*
 * Handles incoming push messages by reading a JSON payload from one of two bundle keys, parsing it
 * with Gson, choosing a target activity from the event type string, and posting a notification
 * that opens that activity. On API 26 and above every notification goes through showNotification,
 * which creates the high-importance channel and builds a platform Notification; below that,
 * NotificationCompat builders are used. Normal notifications on both paths use 123 as the
 * PendingIntent request code and the notification id, so a new one replaces the previous one.
 * Group challenge messages also start a sync service after the notification is posted.
 */
package com.fentadex.nutrifi.gcm;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.fentadex.nutrifi.AnimationActivity;
import com.fentadex.nutrifi.AppointmentListActivity;
import com.fentadex.nutrifi.AskExpertActivity;
import com.fentadex.nutrifi.ChatActivity;
import com.fentadex.nutrifi.MainActivity;
import com.fentadex.nutrifi.MyUploadReportsActivity;
import com.fentadex.nutrifi.services.NutrifiSyncService;
import com.fentadex.nutrifi.util.AppUtil;
import com.fentadex.nutrifi.util.Constants;
import com.fentadex.nutrifi.util.Log;
import com.fentadex.nutrifi.vo.GCMGroupChallangeMessageVO;
import com.fentadex.nutrifi.vo.GcmMessageVO;
import com.fentadex.vipulverma.R;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class GCMPushReceiverService extends GcmListenerService {

    private static final String TAG = GCMPushReceiverService.class.getSimpleName();

    private final String ALERT_KEY = "Alert";
    private final String TITLE = "title";


    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        String title = data.getString(TITLE);
        String message = data.getString("GCMmessage");

        // A bundle holding both keys is handled only as a plain message; the challenge key is
        // checked only when "GCMmessage" is absent.
        if (data.containsKey("GCMmessage")) {
            if (!TextUtils.isEmpty(message)) {

                Type type = new TypeToken<GcmMessageVO>() {
                }.getType();
                // The payload is the JSON text of a message object, deserialized through the
                // shared Gson instance.
                GcmMessageVO messageVO = AppUtil.getGson().fromJson(message, type);

                if (null != messageVO) {
                    Log.d(TAG, "GCM event type : " + messageVO.getEventType());
                    // Event types are compared against string resources, so the accepted values
                    // are defined in resources rather than in this class.
                    if (TextUtils.equals(messageVO.getEventType(), getString(R.string.nt_event_type_promotion))) {
                        Log.d(TAG, "GCM event  : A");
                        Intent intent = new Intent(this, MainActivity.class);
                        // Channels exist only from API 26, so the newer path builds a
                        // channel-based notification and older devices use the compat builder.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            showNotification(messageVO, intent);
                        } else {
                            sendNormalNotification(messageVO, intent);
                        }

                    } else if (TextUtils.equals(messageVO.getEventType(), getString(R.string.nt_event_type_emergency))) {
                        Intent intent = new Intent(this, AskExpertActivity.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            showNotification(messageVO, intent);
                        } else {
                            sendNormalNotification(messageVO, intent);
                        }
                        Log.d(TAG, "GCM event  : B");
                    } else if (TextUtils.equals(messageVO.getEventType(), getString(R.string.nt_event_type_appointment))) {
                        Log.d(TAG, "GCM event  : C");
                        Intent intent = new Intent(this, AppointmentListActivity.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            showNotification(messageVO, intent);
                        } else {
                            sendNormalNotification(messageVO, intent);
                        }
                    } else if (TextUtils.equals(messageVO.getEventType(), getString(R.string.nt_event_type_invitation))) {
                        // Invitation events are only logged and produce no notification.
                        Log.d(TAG, "GCM event  : D");
                    } else if (TextUtils.equals(messageVO.getEventType(), getString(R.string.nt_event_type_QA))){
                        Intent intent = new Intent(this, AskExpertActivity.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            showNotification(messageVO, intent);
                        } else {
                            sendNormalNotification(messageVO, intent);
                        }
                        Log.d(TAG, "GCM event  : E");
                    } else if (messageVO.getEventType().equals(getString(R.string.nt_event_record_comment))){
                        Intent intent = new Intent(this, MyUploadReportsActivity.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            showNotification(messageVO, intent);
                        } else {
                            sendNormalNotification(messageVO, intent);
                        }
                        Log.d(TAG, "GCM event  : F");
                    } else if (messageVO.getEventType().equals(getString(R.string.nt_event_doctor_chat))){
                        Intent intent = new Intent(this, ChatActivity.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            showNotification(messageVO, intent);
                        } else {
                            sendNormalNotification(messageVO, intent);
                        }
                        Log.d(TAG, "GCM event  : G");
                    } else if (messageVO.getEventType().equals(getString(R.string.nt_event_e_prescription))){
                        Intent intent = new Intent(this, MyUploadReportsActivity.class);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            showNotification(messageVO, intent);
                        } else {
                            sendNormalNotification(messageVO, intent);
                        }
                        Log.d(TAG, "GCM event  : H");
                    }
                }
            }
        } else if (data.containsKey("GCMGroupChallangeMessage")) {
            if (!TextUtils.isEmpty(data.getString("GCMGroupChallangeMessage"))) {
                Type type = new TypeToken<GCMGroupChallangeMessageVO>() {
                }.getType();
                GCMGroupChallangeMessageVO challengeMessageVO = AppUtil.getGson().fromJson(data.getString("GCMGroupChallangeMessage"), type);

                if (null != challengeMessageVO) {
                    GcmMessageVO gcmMessageVO = challengeMessageVO.getGcmMessageVO();

                    if (TextUtils.equals(gcmMessageVO.getEventType(), getString(R.string.nt_event_type_challenges))) {

                        Intent intent = new Intent(this, AnimationActivity.class);
                        // The whole challenge object is serialized back to JSON and passed as an
                        // extra, so the opened activity can rebuild it from the same key.
                        intent.putExtra("GCMGroupChallangeMessage", AppUtil.convertToJsonString(challengeMessageVO));
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // On API 26 and above only the inner message is passed.
                            // showNotification then chooses the challenge icon because this
                            // message's event type equals the challenges type.
                            showNotification(gcmMessageVO,intent);
                        } else {
                            sendChallengesNotification(challengeMessageVO,intent);
                        }

                        Log.d(TAG, "GCM event  : E");

                        //Start Sync
                        Intent syncIntent = new Intent(getApplicationContext(), NutrifiSyncService.class);
                        // The sync service is started only for challenge events, after the
                        // notification has been posted.
                        syncIntent.setAction(NutrifiSyncService.ACTION_APP);
                        startService(syncIntent);
                    }

                }

            }
        }
    }


    /**
     * Create and show a challenge notification
     *
     * @param messageVO Data to display in the notification
     */
    private void sendChallengesNotification(GCMGroupChallangeMessageVO messageVO,Intent notificationIntent) {
        // The challenge text, title and event type come from the nested message; the outer object
        // supplies only the notification id.
        GcmMessageVO pushVo = messageVO.getGcmMessageVO();
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(getApplicationContext());
        // Below API 26 the compat builder ignores the channel id, so this setting only matters on
        // newer devices.
        builder.setChannelId(Constants.CHANNEL_ID);
        builder.setSmallIcon(R.drawable.challenge_notification);
        builder.setAutoCancel(true);
        builder.setContentTitle(pushVo.getTitle());
        builder.setContentText(pushVo.getTextLong());
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.launcher_icon));
        // Uses request code 0 and not the 123 of the normal path. Because FLAG_UPDATE_CURRENT is
        // set, a later intent for the same activity replaces the extras of the pending one.
        builder.setContentIntent(buildPendingIntent(notificationIntent));

        NotificationManager manager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The org id is narrowed to int, keeping its low 32 bits (4294967297L becomes 1).
        // Challenges with the same id replace each other, while different orgs stack.
        manager.notify((int)messageVO.getOrgId(), builder.build());
    }


    @TargetApi(Build.VERSION_CODES.O)
    private void showNotification(GcmMessageVO messageVO, Intent target) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // This runs on every message. Creating a channel whose id already exists does not add a
        // second one, and the system keeps the existing channel's user-set behaviour.
        NotificationChannel notificationChannel = new NotificationChannel(Constants.CHANNEL_ID, Constants.CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.setShowBadge(true);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        notificationManager.createNotificationChannel(notificationChannel);
        // PendingIntent matching ignores extras, so intents for the same activity share this
        // request-code-123 PendingIntent, and FLAG_UPDATE_CURRENT replaces its extras with the
        // latest ones.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 123, target, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder;
        if (TextUtils.equals(messageVO.getEventType(), getString(R.string.nt_event_type_challenges))) {

            builder = getChallengeNotification(messageVO, resultPendingIntent);
        } else {
            builder = getNotification(messageVO, resultPendingIntent);
        }

        // The fixed id means each notification on this path, challenges included, replaces the one
        // shown before it.
        notificationManager.notify(123, builder.build());
    }

    /**
     * Builds the standard notification on the shared channel. It needs API 26 for the
     * channel-aware Builder constructor, and it differs from getChallengeNotification only in its
     * small icon.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public Notification.Builder getNotification(GcmMessageVO messageVO, PendingIntent pendingIntent) {
        return new Notification.Builder(getApplicationContext(), Constants.CHANNEL_ID)
                .setContentTitle(messageVO.getTitle())
                .setContentText(messageVO.getTextLong())
                .setSmallIcon(R.drawable.notification_nutrifi_logo_small)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.mipmap.launcher_icon))
                .setGroup("com.fentadex.nutrifi")
                .setBadgeIconType(Notification.BADGE_ICON_SMALL)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
    }

    /**
     * Same as getNotification except for the challenge small icon. This builder is chosen when the
     * message's event type equals the challenges type.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public Notification.Builder getChallengeNotification(GcmMessageVO messageVO, PendingIntent pendingIntent) {
        return new Notification.Builder(getApplicationContext(), Constants.CHANNEL_ID)
                .setContentTitle(messageVO.getTitle())
                .setContentText(messageVO.getTextLong())
                .setSmallIcon(R.drawable.challenge_notification)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                        R.mipmap.launcher_icon))
                .setGroup("com.fentadex.nutrifi")
                .setBadgeIconType(Notification.BADGE_ICON_SMALL)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
    }


    /**
     * Create and show a normal notification
     *
     * @param pushVo Data to display in the notification
     */
    private void sendNormalNotification(GcmMessageVO pushVo, Intent notificationIntent) {

        // The same value serves as the request code and the notification id, so each new normal
        // notification replaces the last one and updates its pending extras.
        int id = 123;
         PendingIntent pendingIntent = PendingIntent.getActivity(this, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.notification_nutrifi_logo_small);
        builder.setContentTitle(pushVo.getTitle()).setContentText(pushVo.getTextLong())
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setContentIntent(pendingIntent);

        NotificationManager manager
                = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        manager.notify(id, builder.build());
    }

    /**
     * Used only by the pre-API-26 challenge path, with request code 0 kept apart from the 123 used
     * elsewhere.
     */
    private PendingIntent buildPendingIntent(Intent notificationIntent) {
        return PendingIntent.getActivity(
                this,
                0,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
