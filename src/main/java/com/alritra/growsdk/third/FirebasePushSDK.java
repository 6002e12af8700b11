/*
 * Adapts the Firebase channel to the pushbase interfaces: at app start it registers itself with
 * PushSDKRegister, and afterwards each PushSDK call is passed unchanged to the FirebasePush
 * singleton.
 */
package com.alritra.growsdk.third;

import android.app.Application;
import android.content.Context;

import com.alritra.pushbase.callback.IPushMessageCallback;
import com.alritra.pushbase.params.PushParams;
import com.alritra.pushbase.third.PushSDK;
import com.alritra.pushbase.third.SDK;
import com.alritra.pushbase.third.manager.PushSDKRegister;

/** The Firebase channel as pushbase loads and drives it: each call goes to FirebasePush. */
public class FirebasePushSDK implements SDK, PushSDK {
    @Override
    public void onApplicationCreate(Application application) {
        // Only registration happens at app start; FirebasePush itself is set up later, when regist
        // is called.
        PushSDKRegister.getInstance().regist(this);
    }

    @Override
    public void regist(Context context, PushParams pushParams) {
        FirebasePush.getIns().regist(context, pushParams);
    }

    @Override
    public void setUserId(String userId) {
        FirebasePush.getIns().setUserId(userId);
    }

    @Override
    public void setMessageHanlder(IPushMessageCallback callback) {
        FirebasePush.getIns().setMessageHandler(callback);
    }
}
