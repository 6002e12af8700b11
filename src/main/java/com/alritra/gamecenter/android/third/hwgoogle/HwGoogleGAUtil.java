/*
 * Sends login-flow analytics events (start, failure, success) for this channel through the GA SDK
 * tracker under the LOGIN event type. Each report takes the channel type, track id and interface
 * type from the login object through the getter helpers. Every event starts from a shared builder
 * stamped with the channel version fields, so all three events carry the same common parameters.
 */
package com.alritra.gamecenter.android.third.hwgoogle;

import android.text.TextUtils;

import com.calrivik.log.builder.ParamsBuilder;
import com.calrivik.log.ebarton.EventType;
import com.alritra.gamesdk.event.data.LoginEventData;
import com.alritra.gamesdk.log.gasdk.GASDKMnanger;
import com.alritra.gamesdk.log.gasdk.SDKParamsBuilder;

public class HwGoogleGAUtil {

    public static final String VERSION = "1.5.0";
    public static final String UPDATE_TIME = "2025-08-06";

    /**
     * Sends the same channel type, track id and interface type as the fail and succ reports, so
     * the three events can be matched up by track id; this one is flagged as a normal event.
     */
    public static void reportLoginStart(LoginEventData.Login login) {
        GASDKMnanger.getGASDK().track(EventType.LOGIN, "sdk_c_login_by_channel_start", newBuilder()
                .append("sdk_login_channel_type", getLoginType(login))
                .append("sdk_login_track_id", getLoginTrackId(login))
                .append("sdk_interface_type", getLoginMethodName(login))
                .append("sdk_event_type", "normal"));
    }

    /**
     * errorMsg is sent as given, but the error code field is always the same fixed string, and the
     * event is flagged abnormal.
     */
    public static void reportLoginFail(LoginEventData.Login login, String errorMsg) {
        GASDKMnanger.getGASDK().track(EventType.LOGIN, "sdk_c_login_by_channel_fail", newBuilder()
                .append("sdk_login_channel_type", getLoginType(login))
                .append("sdk_login_track_id", getLoginTrackId(login))
                .append("sdk_interface_type", getLoginMethodName(login))
                .append("sdk_channel_error_msg", errorMsg)
                .append("sdk_channel_error_code", "defualt_params")
                .append("sdk_event_type", "abnormal"));
    }

    /**
     * tips is sent as the text "true" or "false" through String.valueOf.
     */
    public static void reportLoginSuc(LoginEventData.Login login, boolean tips) {
        GASDKMnanger.getGASDK().track(EventType.LOGIN, "sdk_c_login_by_channel_succ", newBuilder()
                .append("sdk_login_channel_type", getLoginType(login))
                .append("sdk_login_track_id", getLoginTrackId(login))
                .append("sdk_event_tips", String.valueOf(tips))
                .append("sdk_interface_type", getLoginMethodName(login))
                .append("sdk_event_type", "normal"));
    }

    /**
     * Returns the empty string when extras is null or the track id entry is missing or empty, so
     * callers never get null; login itself must be non-null or reading login.extras throws.
     */
    public static String getLoginTrackId(LoginEventData.Login login) {
        String result = "";
        if (login.extras != null && !TextUtils.isEmpty(login.extras.get("sdk_login_track_id"))) {
            result = login.extras.get("sdk_login_track_id");
        }
        return result;
    }

    /**
     * Unlike getLoginTrackId, this only checks containsKey, so a key mapped to null yields null
     * and an empty value is returned unchanged.
     */
    public static String getLoginMethodName(LoginEventData.Login login) {
        String result = "";
        if (login.extras != null && login.extras.containsKey("sdk_interface_type")) {
            result = login.extras.get("sdk_interface_type");
        }
        return result;
    }

    /**
     * Falls back to "hwGoogle" when sdkName is null or empty; for example an sdkName of "" reports
     * "hwGoogle".
     */
    public static String getLoginType(LoginEventData.Login login) {
        return !TextUtils.isEmpty(login.sdkName) ? login.sdkName : "hwGoogle";
    }

    /**
     * Every event builder starts with VERSION and UPDATE_TIME, so each report carries the channel
     * version stamp.
     */
    private static ParamsBuilder newBuilder() {
        return SDKParamsBuilder.newInstance()
                .append("sdk_channel_version", VERSION)
                .append("sdk_channel_update_time", UPDATE_TIME);
    }
}
