/*
 * Adapts HwGoogle to the SDK's login, logout and lifecycle interfaces. onApplicationCreate turns
 * on international analytics and registers the instance under "hwGoogle" for login and logout, and
 * also in the lifecycle list. Activity creation, login, logout and activity results are forwarded
 * to one HwGoogle object; the remaining callbacks do nothing.
 */
package com.alritra.gamecenter.android.thirdSDK;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.alritra.gamecenter.android.third.HwGoogle;
import com.alritra.gamecenter.android.thirdSDK.manager.LifeSDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.LoginSDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.LogoutSDKs;
import com.alritra.gamesdk.event.data.GameEventData;
import com.alritra.gamesdk.event.data.LoginEventData;
import com.alritra.gamesdk.log.gasdk.GASDKMnanger;

/**
 * @see HwGoogle
 * @see SDKLogin
 */
public class HwGoogleSDK implements SDKLogin ,SDKLogout ,SDKLife{

    /**
     * Built once in the constructor, so the same HwGoogle receives the activity from
     * onActivityCreate and the later login, logout and result callbacks.
     */
    final private HwGoogle mGoogle;

    public HwGoogleSDK(){
        mGoogle = new HwGoogle();
    }

    @Override
    public void onApplicationCreate(Application application) {
        GASDKMnanger.setIsINTERNATIONAL(true);
        LoginSDKs.get().regist("hwGoogle", this);
        LogoutSDKs.get().regist("hwGoogle", this);
        LifeSDKs.get().regist(this);
    }

    @Override
    public void onAttachBaseContext(Context base, Application application) {

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onActivityCreate(Activity activity) {
        mGoogle.onActivityCreate(activity);
    }

    @Override
    public void switchLogin(LoginEventData.Login loginMessage) {

    }

    @Override
    public void login(LoginEventData.Login loginMessage) {
        mGoogle.login(loginMessage);
    }

    @Override
    public void logout() {
        mGoogle.logoutAccount();
    }

    @Override
    public void onPause(Activity activity) {

    }

    @Override
    public void onResume(Activity activity) {

    }

    @Override
    public void onActivityResult(GameEventData.ActivityResult message) {
        // Delivers results of activities started by HwGoogle back to it; this only happens because
        // the instance is registered in LifeSDKs.
        mGoogle.onActivityResult(message);
    }
}
