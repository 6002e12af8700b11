/*
 * Handles notification taps and registration for Firebase Cloud Messaging through one process-wide
 * instance. An activity passes its launch intent or new intent to onCreate or onNewIntent. Intents
 * that carry an "extra" key have their string extras turned into JSON, tracked as a push_click
 * event and handed to the registered callback. regist stores the push parameters, which the
 * messaging service later reads through getPushParams, and creates the notification channel.
 * setUserId fetches the current token and reports it to the push backend.
 */
package com.alritra.growsdk.third;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.calrivik.log.builder.ParamsBuilder;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.alritra.pushbase.callback.IPushMessageCallback;
import com.alritra.pushbase.manager.SDKManager;
import com.alritra.pushbase.network.ReportPushToken;
import com.alritra.pushbase.params.PushEnum;
import com.alritra.pushbase.params.PushParams;
import com.alritra.pushbase.util.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class FirebasePush {
    private static final String TAG = "FirebasePush";
    /**
     * Set through setMessageHandler and read both here and by the messaging service. While it is
     * null, messages are only logged.
     */
    private IPushMessageCallback callback;
    /**
     * Null until regist is called, and until then getChannelParams reports no project id.
     */
    private PushParams pushParams;

    private FirebasePush() {

    }

    /**
     * The holder class is loaded only on the first getIns call, and class initialisation creates
     * the single instance without explicit locking.
     */
    private static class Holder {
        private static final FirebasePush ins = new FirebasePush();
    }

    public static FirebasePush getIns() {
        return FirebasePush.Holder.ins;
    }


    public void onCreate(Activity activity) {
        // A missing string resource yields an empty value, so the permission is requested unless
        // the resource is set to "true" in any letter case.
        String disableReqNotiPermission = this.getString(activity, "ty_disable_request_notification_permission");
        if (!"true".equalsIgnoreCase(disableReqNotiPermission)) {
            Log.i(TAG, "enable requestNotificationPermission ");
            requestNotificationPermission(activity);
        }
        if (activity != null && activity.getIntent() != null && activity.getIntent().getExtras() != null && activity.getIntent().getExtras().containsKey("extra")) {
            this.parsePushMsg(activity.getIntent());
        } else {
            Log.i(TAG, "onCreate: activity.getIntent is null");
        }

    }

    public void onNewIntent(Intent intent) {
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("extra")) {
            this.parsePushMsg(intent);
        } else {
            Log.i(TAG, "onNewIntent: intent is null");
        }
    }

    /**
     * getIdentifier returns 0 when no string resource has that name, and getString(0) then throws.
     * The catch turns that case into the empty default.
     */
    private String getString(Context context, String configName) {
        String value = "";
        try {
            int resId = context.getResources().getIdentifier(configName, "string", context.getPackageName());
            value = context.getString(resId);
        } catch (Exception e) {
            Log.e(TAG, "Can not get Param : " + configName);
        }

        return value;
    }

    private void parsePushMsg(Intent intent) {
        String msg = "";

        try {
            if(intent != null && intent.getExtras() != null && intent.getExtras().containsKey("extra")) {
                Bundle bundle = intent.getExtras();
                Map<String, String> stringExtras = new HashMap<String, String>();
                JSONObject jsonObject = new JSONObject();
                // Only String-valued extras are copied. Other types, such as numbers or nested
                // bundles, are logged but left out of both the JSON and the tracked parameters.
                Iterator iterator = bundle.keySet().iterator();

                while (iterator.hasNext()) {
                    String param = (String) iterator.next();
                    Log.i(TAG, "parsePushMsg: " + bundle.get(param) + "; " + param);
                    if (bundle.get(param) instanceof String) {
                        String stringVal = (String) bundle.get(param);
                        jsonObject.put(param, stringVal);
                        stringExtras.put(param, stringVal);
                    }
                }

                msg = jsonObject.toString();
                this.sendGAMasssage("push_click", SDKManager.getInstance().getPushParamsBuilder().append(stringExtras));
                LogUtils.i(TAG, "onMessage push_click: " + jsonObject);
            }
        } catch (Exception e) {
            msg = e.toString();
            e.printStackTrace();
        } finally {
            // Runs even after an exception, so the callback receives the JSON text on success or
            // the exception's text on failure.
            if (getIns().getCallback() != null) {
                getIns().getCallback().onMessageReceive(PushEnum.FIREBASE, msg);
            } else {
                LogUtils.e("The callback is null. Please check callback ");
            }

        }

    }

    /**
     * Stores the parameters first so getChannelParams can read them even below API 26, where
     * notification channels do not exist and none is created. Creating a channel whose id already
     * exists does not add a second one.
     */
    public void regist(Context context, @NonNull PushParams pushParams) {
        this.pushParams = pushParams;
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "growsdk-android-pushsdk-id";
            CharSequence name = "growsdk-android-pushsdk-name";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(channelId, name, importance);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(mChannel);
            }
        }

    }

    public void unRegist(Context context) {
    }

    public void sendGAMasssage(String analyticModel, ParamsBuilder builder) {
        // A null builder tracks the event with only the default parameters plus push_type.
        if (builder == null) {
            builder = SDKManager.getInstance().getPushParamsBuilder();
        }

        // Every event sent through this method carries the FIREBASE push type, whichever caller
        // built the parameters.
        builder.append("push_type", PushEnum.FIREBASE.getType());
        SDKManager.getInstance().getGasdk().track(analyticModel, builder);
    }

    public IPushMessageCallback getCallback() {
        return this.callback;
    }

    public void setMessageHandler(IPushMessageCallback callback) {
        this.callback = callback;
    }

    public PushParams getPushParams() {
        return this.pushParams;
    }

    /**
     * Fetches the current token asynchronously and reports it with the device id. A failed fetch
     * is only logged. The catch covers exceptions thrown while starting the request, such as
     * Firebase not being initialised.
     */
    public void setUserId(String userId) {
        LogUtils.i("Firebase getToken request");

        try {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                public void onComplete(@NonNull Task<String> task) {
                    if (task.isSuccessful()) {
                        String token = task.getResult();
                        ReportPushToken.getIns().reportTokenWithDeviceId(token, PushEnum.FIREBASE, GrowSDKFirebaseMessagingService.getChannelParams());
                    } else {
                        LogUtils.e("Fetching FCM registration token failed：" + task.getException());
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static final String POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS";

    public static void requestNotificationPermission(Activity activity) {
        // Since API 33, posting notifications is a runtime permission. Older versions grant it at
        // install, so nothing is requested there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            int revoked = ActivityCompat.checkSelfPermission(activity, POST_NOTIFICATIONS);
            // 22001 is the request code returned to the activity's permission result callback.
            if (revoked == PackageManager.PERMISSION_DENIED) {
                ActivityCompat.requestPermissions(activity, new String[]{POST_NOTIFICATIONS}, 22001);
            }
        } else {
            LogUtils.i("firebase requestNotificationPermission， SDK_INT < 33");
        }

    }
}
