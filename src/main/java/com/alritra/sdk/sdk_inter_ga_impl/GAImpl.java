/*
 * Implements GAInterface on top of IGASDK, turning JSON strings from the caller into ParamsBuilder
 * entries for event and profile tracking. The SDK instance is built lazily by init. Every public
 * method first calls init if no instance exists, then returns silently if creation still failed.
 * init reads the base URL choice and the project, client and game IDs from TyCommonParams. It
 * takes its context from GAAndroidLifecycleListener.sApp or ServerManager, so calls made before
 * either exists are dropped and later calls retry.
 */
package com.alritra.sdk.sdk_inter_ga_impl;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.calrivik.log.GASDKFactory;
import com.calrivik.log.builder.GAConfiguration;
import com.calrivik.log.builder.ParamsBuilder;
import com.calrivik.log.ebarton.BaseUrl;
import com.calrivik.log.ebarton.EventType;
import com.calrivik.log.ebarton.ProfileType;
import com.calrivik.log.logapi.IGASDK;
import com.alritra.sdk.sdk_inter_layer.GAAndroidLifecycleListener;
import com.alritra.sdk.sdk_inter_layer.LogUtil;
import com.alritra.sdk.sdk_inter_layer.ServerManager;
import com.alritra.sdk.sdk_inter_layer.TyCommonParams;
import com.alritra.sdk.sdk_inter_layer.interfaces.GAInterface;
import com.alritra.sdk.sdk_inter_layer.params.InitParams;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class GAImpl implements GAInterface {

    /**
     * Volatile so that the unsynchronised null checks in each method see the instance published
     * inside init's synchronized block.
     */
    private volatile IGASDK mGASDK;

    @Override
    public void eventTrack(String type, String event, String params) {
        // init ignores both arguments, so passing null is enough to trigger lazy creation. The
        // second check covers the case where no context was available.
        if (mGASDK == null) {
            init(null, null);
        }
        if (mGASDK == null) {
            return;
        }
        // Unknown type strings keep the TRACK default, and both spellings of performance map to
        // PERFORMANCE. type must not be null, because a switch on a null String throws
        // NullPointerException.
        EventType eventType = EventType.TRACK;
        switch (type) {
            case "track":
                eventType = EventType.TRACK;
                break;
            case "login":
                eventType = EventType.LOGIN;
                break;
            case "sdk":
                eventType = EventType.SDK;
                break;
            case "garlelio":
                eventType = EventType.GARLELIO;
                break;
            case "coin":
                eventType = EventType.COIN;
                break;
            case "game":
                eventType = EventType.GAME;
                break;
            case "pay":
                eventType = EventType.PAY;
                break;
            case "profile":
                eventType = EventType.PROFILE;
                break;
            case "abtest":
                eventType = EventType.ABTEST;
                break;
            case "push":
                eventType = EventType.PUSH;
                break;
            case "preformance":
            case "performance":
                eventType = EventType.PERFORMANCE;
                break;
        }
        ParamsBuilder paramsBuilder = ParamsBuilder.newInstance();
        try {
            // Every value is flattened to a string by optString; for example {"level":3,"ok":true}
            // gives level="3" and ok="true". Malformed JSON is only printed, and the event is
            // still sent with an empty builder.
            JSONObject jsonObject = new JSONObject(params);
            for (Iterator it = jsonObject.keys(); it.hasNext(); ) {
                String key = (String) it.next();
                paramsBuilder.append(key, jsonObject.optString(key, ""));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mGASDK.track(eventType, event, paramsBuilder);
    }

    @Override
    public void init(InitParams initParams, Activity activity) {
        // Double-checked locking on the class: the outer check skips the lock once the SDK exists,
        // and the inner check stops two threads from each building an instance.
        if (mGASDK == null) {
            synchronized (GAImpl.class) {
                if (mGASDK == null) {
                    // BaseUrl.INTERNATIONAL is chosen only when TyCommonParams reports isNational
                    // as the string false; otherwise the URL is INTERNAL.
                    BaseUrl baseUrl = TyCommonParams.getInstance().getIsInternational() ? BaseUrl.INTERNATIONAL : BaseUrl.INTERNAL;
                    Application ctx = GAAndroidLifecycleListener.sApp;
                    LogUtil.d("GAImpl", "init, sApp:" + GAAndroidLifecycleListener.sApp+", getApp:"+ ServerManager.getIns().getApp());
                    if (ctx == null) {
                        ctx = ServerManager.getIns().getApp();
                    }
                    // Without any Application context the SDK is not created and mGASDK stays
                    // null, so the caller's second null check drops the call.
                    if (ctx == null) {
                        return;
                    }
                    GAConfiguration configuration = new GAConfiguration.Builder()
                            .withContext(ctx)
                            .withBaseUrl(baseUrl)
                            .withProjectId(TyCommonParams.getInstance().getProjectID())
                            .withClientId(TyCommonParams.getInstance().getClientID())
                            .withGameId(TyCommonParams.getInstance().getGameID())
                            .build();
                    mGASDK = GASDKFactory.createGASDK(configuration);
                }
            }
        }
    }

    @Override
    public void profileTrack(String keyValues) {
        if (mGASDK == null) {
            init(null, null);
        }
        if (mGASDK == null) {
            return;
        }
        LogUtil.d("GAImpl", "profileTrack keyValues:" + keyValues);
        ParamsBuilder paramsBuilder = ParamsBuilder.newInstance();
        String profileType = "";
        String profileSubjectType = "";
        String profileSubjectPrimary = "";
        try {
            JSONObject jsonObject = new JSONObject(keyValues);
            // A profileType that is empty or the literal string "null" falls back to the typeName
            // field.
            profileType = jsonObject.optString("profileType");
            if (TextUtils.isEmpty(profileType) || "null".equalsIgnoreCase(profileType)) {
                profileType = jsonObject.optString("typeName");
            }
            profileSubjectType = jsonObject.optString("profileSubjectType");
            profileSubjectPrimary = jsonObject.optString("profileSubjectPrimary");
            // Only the nested reportEvent object becomes parameters; the top-level keys are read
            // only as control fields. If parsing fails, profileType stays empty and the profile is
            // sent as PROFILE_SET with no parameters.
            JSONObject profileEvent = jsonObject.optJSONObject("reportEvent");
            if (profileEvent != null) {
                for (Iterator it = profileEvent.keys(); it.hasNext(); ) {
                    String key = (String) it.next();
                    paramsBuilder.append(key, profileEvent.optString(key, ""));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Example: {"typeName":"profile_increment","reportEvent":{"coins":5}} yields
        // PROFILE_INCREMENT with coins="5". Any type string not listed keeps PROFILE_SET.
        ProfileType profile = ProfileType.PROFILE_SET;
        switch (profileType) {
            case "profile_set":
                profile = ProfileType.PROFILE_SET;
                break;
            case "profile_set_once":
                profile = ProfileType.PROFILE_SET_ONCE;
                break;
            case "profile_delete":
                profile = ProfileType.PROFILE_DELETE;
                break;
            case "profile_unset":
                profile = ProfileType.PROFILE_UNSET;
                break;
            case "profile_increment":
                profile = ProfileType.PROFILE_INCREMENT;
                break;
        }
        // The subject overload is used only when both subject fields are non-empty and are not the
        // literal "null". Otherwise the profile is sent without a subject.
        if (TextUtils.isEmpty(profileSubjectType) || TextUtils.isEmpty(profileSubjectPrimary) || profileSubjectType.equalsIgnoreCase("null") || profileSubjectPrimary.equalsIgnoreCase("null")) {
            mGASDK.profileTrack(profile, paramsBuilder);
        } else {
            mGASDK.profileTrack(profile, paramsBuilder, profileSubjectType, profileSubjectPrimary);
        }
    }

    @Override
    public void setUserID(String uid) {
        // Same lazy-init guard as the tracking methods. The user ID is dropped if the SDK cannot
        // be created.
        if (mGASDK == null) {
            init(null, null);
        }
        if (mGASDK == null) {
            return;
        }
        mGASDK.setUserId(uid);
    }
}
