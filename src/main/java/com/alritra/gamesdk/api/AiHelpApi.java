package com.alritra.gamesdk.api;

import com.alritra.gamesdk.model.HelpAsyncEventListener;
import com.alritra.gamesdk.model.HelpEventType;
import com.alritra.gamesdk.model.HelpInitParam;
import com.alritra.gamesdk.model.HelpShowParam;
import com.alritra.gamesdk.model.HelpUserConfig;
import com.alritra.gamesdk.util.SDKLog;

import java.util.EnumMap;

/**
 * The SDK's front for the AIHelp customer-service SDK. This build carries no AIHelp SDK: the
 * settings and listeners are kept, each call is logged, and no help event ever arrives.
 */
public class AiHelpApi {
    private static final AiHelpApi sIns = new AiHelpApi();
    private final EnumMap<HelpEventType, HelpAsyncEventListener> listeners = new EnumMap<>(HelpEventType.class);
    private HelpInitParam initParam;
    private HelpUserConfig userConfig;

    public static AiHelpApi getInstance() {
        return sIns;
    }

    public void setCustomInitParam(HelpInitParam param) {
        initParam = param;
        SDKLog.d("AiHelpApi.setCustomInitParam " + param);
    }

    public void fetchUnreadMessageCount() {
        SDKLog.d("AiHelpApi.fetchUnreadMessageCount, init:" + initParam);
    }

    public void show(HelpShowParam param) {
        SDKLog.d("AiHelpApi.show " + param + ", user:" + userConfig);
    }

    public synchronized void registerAsyncEventListener(HelpEventType type, HelpAsyncEventListener listener) {
        listeners.put(type, listener);
        SDKLog.d("AiHelpApi.registerAsyncEventListener " + type);
    }

    public void setLoginUserInfo(HelpUserConfig config) {
        userConfig = config;
        SDKLog.d("AiHelpApi.setLoginUserInfo " + config);
    }

    public void logout() {
        userConfig = null;
        SDKLog.d("AiHelpApi.logout");
    }
}
