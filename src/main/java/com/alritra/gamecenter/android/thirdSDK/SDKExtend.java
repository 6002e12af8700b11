package com.alritra.gamecenter.android.thirdSDK;

import android.app.Activity;

import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.event.data.LoginEventData;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A channel that answers commands: login.thirdExtendInfo is the command (a JSON with "action",
 * or a plain word), login.extend hears the answer. A command the channel does not know is left
 * unanswered by it.
 */
public interface SDKExtend {
    void command(LoginEventData.Login login);

    /** The "action" of a JSON command; "" for a plain word or none. */
    static String action(LoginEventData.Login login) {
        try {
            return new JSONObject(login.thirdExtendInfo).optString("action");
        } catch (Exception e) {
            return "";
        }
    }

    interface SetThirdAttributionParam {
        void setAttributionParam(HashMap<String, String> parameters);
    }

    interface ThirdAttributionEventReport {
        void onEventReport(String eventName, HashMap<String, String> parameters);
    }

    /** Events whose values keep their types (numbers stay numbers). */
    interface ThirdAttributionObjectEventReport {
        void onEventReportObject(String eventName, Map<String, Object> parameters);
    }

    interface ThirdAttributionAdRevenueReport {
        void onAdRevenueReport(HashMap<String, String> parameters);
    }

    interface OpenOfficialPage {
        void openOfficialPage(HashMap<String, String> params, SDKCallBack.Base1 callback, Activity activity);
    }
}
