/*
 * Each method forwards one call to a single FirebaseAttribution made with the adapter, so all
 * state lives in that wrapper and nothing is converted on the way.
 */
package com.alritra.gamecenter.android.thirdSDK;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.alritra.gamecenter.android.third.FirebaseAttribution;
import com.alritra.gamecenter.android.thirdSDK.manager.ExtendSDKs;
import com.alritra.gamesdk.event.data.LoginEventData;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapts the Firebase Analytics wrapper as AppsFlyerSDK does AppsFlyer's: registered under
 * "firebase" with ExtendSDKs, it hands on the lifecycle, the commands, the default parameters and
 * the events.
 */
public class FirebaseAttributionSDK implements SDK, SDKExtend, SDKExtend.SetThirdAttributionParam,
        SDKExtend.ThirdAttributionEventReport, SDKExtend.ThirdAttributionObjectEventReport {
    /**
     * Built at construction, so calls that arrive before onApplicationCreate still reach an
     * object, though it has not yet seen the application.
     */
    private final FirebaseAttribution firebase = new FirebaseAttribution();

    @Override
    public void onApplicationCreate(Application application) {
        // The adapter is registered before the wrapper is started.
        ExtendSDKs.get().regist("firebase", this);
        firebase.onApplicationCreate(application);
    }

    @Override
    public void onActivityCreate(Activity activity) {
        firebase.onActivityCreate(activity);
    }

    @Override
    public void command(LoginEventData.Login login) {
        // Commands pass through unfiltered; the wrapper decides which ones it answers.
        firebase.command(login);
    }

    @Override
    public void setAttributionParam(HashMap<String, String> parameters) {
        // The attribution defaults become the wrapper's default event parameters.
        firebase.setFBDefaultParams(parameters);
    }

    @Override
    public void onEventReport(String eventName, HashMap<String, String> parameters) {
        firebase.onFBEventReport(eventName, parameters);
    }

    @Override
    public void onEventReportObject(String eventName, Map<String, Object> parameters) {
        // Uses the wrapper's object variant, so typed values are not turned into strings here.
        firebase.onFBEventReportObject(eventName, parameters);
    }

    /**
     * No work is needed at these points.
     */
    @Override
    public void onAttachBaseContext(Context base, Application application) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }
}
