/*
 * Builds log parameter sets that carry a per-process session id, the latest order and login track
 * ids, and any common key-value pairs registered beforehand. All of this state is static. The
 * setters and addGACommonParams update it, and each newInstance call copies whatever is current
 * into a fresh ParamsBuilder, so values added later only reach builders created after that point.
 */
package com.alritra.gamesdk.log.gasdk;

import android.text.TextUtils;

import com.calrivik.log.builder.ParamsBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SDKParamsBuilder {
    /**
     * Generated once when the class loads, so every builder in the same process carries the same
     * value.
     */
    private final static String current_sessionId = UUID.randomUUID().toString();
    private final static String sdk_c_version = "v2.0.479.20260828_release";
    private final static String sdk_c_framework = "hall37";
    private static String current_order_trackId;
    private static String current_login_trackId;

    private static final Map<String, String> gaCommonParams = new HashMap<String, String>();

    private SDKParamsBuilder() {
    }

    /**
     * Empty keys or values are dropped, and a repeated key overwrites the earlier value.
     */
    public static void addGACommonParams(String key, String value) {
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            gaCommonParams.put(key, value);
        }
    }

    public static void addGACommonParams(HashMap<String, String> params) {
        // Unlike the single-pair overload, this copies entries without the empty check.
        gaCommonParams.putAll(params);
    }

    public static String getLoginTrackId() {
        return current_login_trackId;
    }

    public static String getOrderTrackId() {
        return current_order_trackId;
    }

    public static String getSdkClientVersion() {
        return sdk_c_version;
    }

    public static String getSdkFramework() {
        return sdk_c_framework;
    }

    public static String getTrackId() {
        return current_sessionId;
    }

    public static ParamsBuilder newInstance() {
        ParamsBuilder builder = ParamsBuilder.newInstance();
        builder.append("sdk_session_id", current_sessionId);
        // Track ids that were never set are sent as empty strings rather than null.
        builder.append("sdk_order_track_id", current_order_trackId == null ? "" : current_order_trackId);
        builder.append("sdk_login_track_id", current_login_trackId == null ? "" : current_login_trackId);
        // Common params are appended after the three fixed ones.
        if (!gaCommonParams.isEmpty()) {
            for (Map.Entry<String, String> entry : gaCommonParams.entrySet()) {
                builder.append(entry.getKey(), entry.getValue());
            }
        }
        return builder;
    }

    public static void setLoginTrackId(String track) {
        // Empty ids are ignored, so once a track id is set it can be replaced but not cleared.
        if (!TextUtils.isEmpty(track)) {
            current_login_trackId = track;
        }
    }

    public static void setOrderTrackId(String track) {
        if (!TextUtils.isEmpty(track)) {
            current_order_trackId = track;
        }
    }
}
