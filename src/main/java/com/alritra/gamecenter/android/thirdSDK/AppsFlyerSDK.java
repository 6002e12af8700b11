/*
 * Adapts an AppsFlyer wrapper to the SDK extension interfaces, forwarding lifecycle events, login
 * commands, attribution parameters, custom events and ad revenue to the single AppsFlyer instance
 * it owns. onApplicationCreate marks the GA SDK as international and registers this object under
 * "appsflyer" with ExtendSDKs before the wrapper's own setup runs.
 */
package com.alritra.gamecenter.android.thirdSDK;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.alritra.gamecenter.android.third.AppsFlyer;
import com.alritra.gamecenter.android.thirdSDK.manager.ExtendSDKs;
import com.alritra.gamesdk.event.data.LoginEventData;
import com.alritra.gamesdk.log.gasdk.GASDKMnanger;

import java.util.HashMap;

public class AppsFlyerSDK implements SDK, SDKExtend, SDKExtend.SetThirdAttributionParam, SDKExtend.ThirdAttributionEventReport, SDKExtend.ThirdAttributionAdRevenueReport {

    /**
     * A single instance per adapter; every callback below forwards to it.
     */
    private final AppsFlyer appsFlyer = new AppsFlyer();

    @Override
    public void onActivityCreate(Activity activity) {
        appsFlyer.onActivityCreate(activity);
    }

    @Override
    public void onApplicationCreate(Application application) {
        // The international flag and the registration are set before appsFlyer.onApplicationCreate
        // runs.
        GASDKMnanger.setIsINTERNATIONAL(true);
        ExtendSDKs.get().regist("appsflyer", this);
        appsFlyer.onApplicationCreate(application);
    }

    @Override
    public void command(LoginEventData.Login login) {
        appsFlyer.command(login);
    }

    @Override
    public void setAttributionParam(HashMap<String, String> parameters) {
        appsFlyer.setAfAdditionalData(parameters);
    }

    @Override
    public void onEventReport(String eventName, HashMap<String, String> parameters) {
        appsFlyer.onAFEventReport(eventName, parameters);
    }

    /**
     * Base context attachment is not forwarded to the wrapper.
     */
    @Override
    public void onAttachBaseContext(Context base, Application application) {

    }

    /**
     * Configuration changes are not forwarded to the wrapper either.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onAdRevenueReport(HashMap<String, String> parameters) {
        appsFlyer.onAFAdRevenueReport(parameters);
    }
}
