package com.google.firebase.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;

import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's service base class. handleMessage does the library's
 * part for a message that arrives: it shows the notification part on the channel the manifest
 * names (meta-data com.google.firebase.messaging.default_notification_channel_id), whose click
 * opens the launcher activity with the data as extras, and hands the message to onMessageReceived.
 */
public class FirebaseMessagingService extends Service {
    private static final String CHANNEL_KEY = "com.google.firebase.messaging.default_notification_channel_id";
    private static int sNotificationId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    public void onDeletedMessages() {
    }

    public void handleMessage(RemoteMessage message) throws PackageManager.NameNotFoundException {
        // Unlike FCM, this stub shows the notification and also calls onMessageReceived whatever
        // the app's state, whereas FCM shows notification messages only while the app is in the
        // background and then does not call onMessageReceived.
        if (message.title != null || message.body != null) {
            Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            String channel = meta == null ? null : meta.getString(CHANNEL_KEY);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (channel == null || manager.getNotificationChannel(channel) == null) {
                channel = "fcm_fallback_notification_channel";
                manager.createNotificationChannel(new NotificationChannel(channel, "Miscellaneous", NotificationManager.IMPORTANCE_DEFAULT));
            }
            Intent click = getPackageManager().getLaunchIntentForPackage(getPackageName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            for (Map.Entry<String, String> e : message.getData().entrySet()) {
                click.putExtra(e.getKey(), e.getValue());
            }
            int id = ++sNotificationId;
            manager.notify(id, new Notification.Builder(this, channel)
                    .setSmallIcon(getApplicationInfo().icon)
                    .setContentTitle(message.title)
                    .setContentText(message.body)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(this, id, click, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT))
                    .build());
        }
        onMessageReceived(message);
    }
}
