/*
 * Receives Firebase Cloud Messaging events for the Android app. onNewToken hands each new token to
 * the app as a broadcast. onMessageReceived reads the data payload, sets the launcher badge count,
 * and picks a notification id: a fixed one per collapsible action, so a newer message replaces an
 * older one with the same action, or a time-derived one otherwise. While
 * AndroidLauncher.inBackground is set and the body is non-empty it calls showNotification;
 * otherwise it broadcasts the action so the running app can refresh instead.
 */
package com.talvemex.gamefunnel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MessagingService extends FirebaseMessagingService {

    // channel settings
    public final static String CHANNEL_ID = "gamefunnel";
    public final static String CHANNEL_NAME = "Game Funnel";
    public final static String LIGHT_COLOR = "#FFFF00FF";

    // collapse ids
    public final static String[] COLLAPSE_IDS = {"gameStart", "gameEnd", "gameTurn"};

    @Override
    public void onNewToken(String s) {
        // The receiver must listen for this action name; the token travels as the "token" extra.
        Intent intent = new Intent();
        intent.setAction("com.talvemex.gamefunnel.FCM");
        intent.putExtra("token", s);
        sendBroadcast(intent);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        // get params
        String title = data.get("title");
        String body = data.get("body");
        String sound = data.get("sound");
        String lights = data.get("lights");
        String action = data.get("action");
        String badge = data.get("badge");

        // setup badge
        if (badge != null && !badge.isEmpty()) {
            try {
                // Only a base-10 integer sets the badge; any parse or badge failure is swallowed
                // and the message is still handled.
                int badge_number = Integer.parseInt(badge, 10);
                ShortcutBadger.applyCount(getApplicationContext(), badge_number);
            } catch (Exception ignored) {
             }
        }

        // test for collapsable notification
        int id = -1;
        if (action != null) {
            // A collapse action maps to its index 0 to 2, so every "gameTurn" message uses id 2
            // and replaces the previous one.
            id = Arrays.asList(COLLAPSE_IDS).indexOf(action);
        }
        // The low 30 bits of the clock keep the sum non-negative and under Integer.MAX_VALUE, and
        // adding 3 keeps it clear of ids 0 to 2: a masked value of 1000 gives id 1003.
        if (id < 0) id = COLLAPSE_IDS.length + (int) (System.currentTimeMillis() & 0x3FFFFFFF);

        // show a notification if the application is in the background
        if (AndroidLauncher.inBackground && body != null && !body.isEmpty()) {
            // show notification
            showNotification(title, body, sound, lights, action, id);
        } else {
            // else send broadcast to update screen instead
            Intent intent = new Intent();
            intent.setAction("com.talvemex.gamefunnel.DATA");
            intent.putExtra("action", action);
            sendBroadcast(intent);
        }
    }

    private  boolean useSystemNotificationSettings()
    {
        // True on Android 8.0 (API 26) and later, where notifications post to a channel; there
        // sound and lights are set whatever the payload says, and the channel is created before
        // posting.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    private void showNotification(String title, String body, String sound, String lights, String action, int id) {
        // intent to start application
        Intent intent = new Intent(getApplicationContext(), AndroidLauncher.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("action", action);
        // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
        // PendingIntent whose extras the newest call overwrites, so tapping any of them delivers
        // the latest action. CLEAR_TOP with SINGLE_TOP reuses a running launcher activity instead
        // of stacking a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // notification builder
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setPriority(NotificationCompat.PRIORITY_MAX);

        // sound
        if ((sound != null && sound.equals("default")) || useSystemNotificationSettings()) {
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        // icon
        int icon = getResources().getIdentifier("notification_icon", "drawable", getPackageName());
        // getIdentifier returns 0 when no drawable of that name exists; the app icon is used then.
        if (icon != 0) {
            builder.setSmallIcon(icon);
        } else {
            builder.setSmallIcon(getApplicationInfo().icon);
        }

        // lights
        int color = Color.parseColor(LIGHT_COLOR);
        if ((lights != null && !lights.isEmpty()) || useSystemNotificationSettings()) {
            // The light blinks on for 1000 ms and off for 5000 ms.
            builder.setLights(color, 1000, 5000);
        }

        // build notification
        Notification notification = builder.build();

        // setup channel
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (useSystemNotificationSettings()) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(true);
            notificationChannel.setShowBadge(true);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(color);
            if (notificationManager != null) notificationManager.createNotificationChannel(notificationChannel);
        }

        // show notification
        if (notificationManager != null) notificationManager.notify(id, notification);
    }

}
