package com.alritra.gamesdk.api;

import android.content.Context;

import com.alritra.gamesdk.model.HelpAsyncEventListener;
import com.alritra.gamesdk.model.HelpEventType;
import com.alritra.gamesdk.model.HelpInitParam;
import com.alritra.gamesdk.model.HelpShowParam;
import com.alritra.gamesdk.model.HelpUserConfig;
import com.alritra.gamesdk.util.SDKLog;

import net.aihelp.init.AIHelpSupport;

import java.util.Locale;

/**
 * The SDK's front for the AIHelp customer-service SDK. AIHelp starts at the first call that needs
 * it, with the settings ty_aihelp_domain and ty_aihelp_app_id, the device's language, and the
 * extra service region the game asked for (setCustomInitParam). Listeners are handed on at once:
 * AIHelp's own events tell when it is ready.
 */
public class AiHelpApi {
    private static final AiHelpApi sIns = new AiHelpApi();
    private HelpInitParam initParam;
    private boolean started;

    public static AiHelpApi getInstance() {
        return sIns;
    }

    public void setCustomInitParam(HelpInitParam param) {
        initParam = param;
        SDKLog.d("AiHelpApi.setCustomInitParam " + param);
    }

    private synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        if (initParam != null && initParam.isInChinaMainland()) {
            AIHelpSupport.additionalSupportFor(AIHelpSupport.PublishCountryOrRegion.CN);
        }
        if (initParam != null && initParam.isInIndian()) {
            AIHelpSupport.additionalSupportFor(AIHelpSupport.PublishCountryOrRegion.IN);
        }
        Context context = SDKWrapper.getInstance().getContext();
        AIHelpSupport.initialize(context, SDKWrapper.getInstance().getStringData("ty_aihelp_domain"),
                SDKWrapper.getInstance().getStringData("ty_aihelp_app_id"), Locale.getDefault().getLanguage());
    }

    public void fetchUnreadMessageCount() {
        start();
        AIHelpSupport.fetchUnreadMessageCount();
    }

    public void show(HelpShowParam param) {
        start();
        AIHelpSupport.show(param.getEntranceId(), param.getWelcomeMsg());
    }

    public void registerAsyncEventListener(HelpEventType type, HelpAsyncEventListener listener) {
        AIHelpSupport.registerAsyncEventListener(AIHelpSupport.EventType.valueOf(type.name()),
                (json, ack) -> listener.onAsyncEventReceived(json, ack::acknowledge));
    }

    public void setLoginUserInfo(HelpUserConfig config) {
        start();
        AIHelpSupport.login(config.getUserId(), config.getUserName(), config.getServerId(), config.getUserTags(),
                config.getCustomData(), config.isEnterpriseAuth());
    }

    public void logout() {
        AIHelpSupport.logout();
    }
}
