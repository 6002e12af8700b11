package com.alritra.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Plays Firebase messaging's and the user's part for the host and the tests: delivers a message to
 * the messaging service the manifest names, and clicks the newest notification. From a calls file:
 * {@code com.alritra.host.Fcm.send {"title":"…","body":"…","data":{"extra":"…"}}} and
 * {@code com.alritra.host.Fcm.click}.
 */
public class Fcm {
    public static void send(String message) throws Exception {
        JSONObject json = new JSONObject(message);
        Map<String, String> data = new HashMap<>();
        JSONObject d = json.optJSONObject("data");
        for (Iterator<String> keys = d == null ? new HashMap<String, String>().keySet().iterator() : d.keys(); keys.hasNext(); ) {
            String key = keys.next();
            data.put(key, d.getString(key));
        }
        Application app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
        ((FirebaseMessagingService) service).handleMessage(new RemoteMessage(json.optString("title", null), json.optString("body", null), data));
    }

    /** The newest notification's click: its intent reaches the running (singleTask) activity. */
    public static void click() {
        List<Notification> all = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications();
        Intent intent = shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
        new Instrumentation().callActivityOnNewIntent(UnityPlayer.currentActivity, intent);
    }
}
