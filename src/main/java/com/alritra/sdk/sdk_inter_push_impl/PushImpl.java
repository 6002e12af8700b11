/*
 * Implements both the push contract and the host lifecycle on top of the push base SDKManager,
 * with Firebase as the channel; PushStartup registers one instance as both. init builds PushParams
 * from TyCommonParams and reports the last saved user id, and each later setUserID call passes the
 * new one on. The activity is tracked from init and from each activity create, so the notification
 * permission request has one to use.
 */
package com.alritra.sdk.sdk_inter_push_impl;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.alritra.growsdk.params.FirebaseParams;
import com.alritra.growsdk.third.FirebasePush;
import com.alritra.pushbase.callback.IPushMessageCallback;
import com.alritra.pushbase.manager.SDKManager;
import com.alritra.pushbase.params.PushEnum;
import com.alritra.pushbase.params.PushParams;
import com.alritra.sdk.sdk_inter_layer.ServerManager;
import com.alritra.sdk.sdk_inter_layer.TyCommonParams;
import com.alritra.sdk.sdk_inter_layer.interfaces.AndroidLifecycleListener;
import com.alritra.sdk.sdk_inter_layer.interfaces.PushInterface;
import com.alritra.sdk.sdk_inter_layer.params.InitParams;

/**
 * The push module: hands Unity's push calls and the host's lifecycle on to the push base
 * (SDKManager) over the Firebase channel.
 */
public class PushImpl implements PushInterface, AndroidLifecycleListener {
    /**
     * This is the last activity seen by init or onActivityCreate; it stays null until one of them
     * runs.
     */
    private Activity mActivity;

    @Override
    public void onApplicationCreate(Application application) {
        SDKManager.getInstance().onApplicationCreate(application);
    }

    @Override
    public void init(InitParams initParams, Activity activity) {
        mActivity = activity;
        TyCommonParams p = TyCommonParams.getInstance();
        // The Application comes from ServerManager, not from the activity. The ids, the debug flag
        // and the growsdk_firebase_projectId property (read with an empty default) come from
        // TyCommonParams.
        SDKManager.getInstance().init(ServerManager.getIns().getApp(), new PushParams.Builder()
                .withPush(PushEnum.FIREBASE)
                .withIds(p.getAppID(), p.getClientID(), p.getProjectID(), p.getGameID(), p.getCloudID())
                .withLogEnable(p.getDebugEnable())
                .withChannelParams(new FirebaseParams(p.getProperties("growsdk_firebase_projectId", "")))
                .build());
        // At start the token is reported with the last user id (the default one before any login).
        SDKManager.getInstance().setUserId(SDKManager.getInstance().getSPUserId());
    }

    @Override
    public void onActivityCreate(Activity activity) {
        // Replaces the activity kept by init, so later permission requests use the newest
        // activity.
        mActivity = activity;
        FirebasePush.getIns().onCreate(activity);
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        // Only the intent reaches FirebasePush; the activity is not passed on.
        FirebasePush.getIns().onNewIntent(intent);
    }

    @Override
    public void setUserID(String userID) {
        SDKManager.getInstance().setUserId(userID);
    }

    @Override
    public void setMessageHandler(MessageHandler handler) {
        // Wraps the game's handler in an IPushMessageCallback that turns each PushEnum into its
        // type string.
        SDKManager.getInstance().setMessageHanlder(new IPushMessageCallback() {
            @Override
            public void onMessageReceive(PushEnum push, String message) {
                handler.onMessageReceive(push.getType(), message);
            }

            @Override
            public void onMessageClick(PushEnum push, String message) {
                handler.onMessageClick(push.getType(), message);
            }

            // MessageHandler has no counterpart for completion, so completion events end here.
            @Override
            public void onMessageComplete(PushEnum push) {
            }
        });
    }

    @Override
    public void requestNotificationPermission() {
        // Passes mActivity, so a request made before init or any activity create passes null.
        FirebasePush.requestNotificationPermission(mActivity);
    }
}
