/*
 * Reports a push token to a server and records tracking events around the request. Both public
 * entry points end in doReportToken. It snapshots the shared base parameters under the instance
 * lock, adds per-call token data, posts the map as a form body through GWHttp, and sends a start
 * event followed by a success or fail event. reportTokenWithDeviceId waits for the device id
 * callback and does the work on a new thread. reportToken runs on the caller's thread and blocks
 * it for the whole request.
 */
package com.alritra.pushbase.network;

import android.text.TextUtils;

import com.calrivik.log.builder.ParamsBuilder;
import com.alritra.component.device.DeviceInfo;
import com.alritra.component.listener.UniqueIdListener;
import com.alritra.pushbase.manager.SDKManager;
import com.alritra.pushbase.params.PushEnum;
import com.alritra.pushbase.params.PushParams;
import com.alritra.pushbase.params.ReportKey;
import com.alritra.pushbase.util.LogUtils;
import com.alritra.pushbase.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ReportPushToken {

    /**
     * Shared between threads; it is written by generateBaseParams and copied only while this
     * instance's lock is held.
     */
    private Map<String, String> baseParams = new HashMap<>();

    private PushParams pushParams;

    private final SDKManager sdkManager;

    /**
     * Holder idiom: the instance is built on first call, and at that moment it captures
     * SDKManager's push params object.
     */
    public static ReportPushToken getIns() {
        return Holder.ins;
    }

    private ReportPushToken() {
        pushParams = SDKManager.getInstance().getPushParams();
        sdkManager = SDKManager.getInstance();
    }

    /**
     * Sends no device id, and the status flag is false, which is reported as "unavailable".
     */
    public void reportToken(final String token, final PushEnum push, Map<String, String> nativeMessage) {
        doReportToken(push, token, null, nativeMessage, false);
    }

    public void reportTokenWithDeviceId(final String token, final PushEnum push, final Map<String, String> nativeMessage) {
        // Only onDeviceId triggers a report; the OAID and GAID callbacks do nothing.
        DeviceInfo.getInstance().getDeviceId(new UniqueIdListener() {
            @Override
            public void onDeviceId(String deviceId) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        doReportToken(push, token, deviceId, nativeMessage, true);
                    }
                }).start();
            }

            @Override
            public void onOAIDAvalid(boolean isAvalid, String oaid, String vendorName, String vendorVersion) {

            }

            @Override
            public void onGAID(boolean isAvalid, String gaid) {

            }
        });
    }

    private void doReportToken(PushEnum push, String token, String deviceId, Map<String, String> nativeMessage, boolean isAvalable) {
        Map<String, String> params;
        // Refreshing and copying under one lock keeps concurrent reports from reading a
        // half-refreshed base map; the copy lets the network work run without the lock.
        synchronized (this) {
            generateBaseParams();
            params = new HashMap<>(baseParams);
        }
        params.put(ReportKey.PUSH_TOKEN_TYPE, push.getType());
        params.put(ReportKey.PUSH_TOKEN_TOKEN, token);
        // "1" when notifications are enabled, "2" otherwise, including when the check itself
        // fails.
        params.put(ReportKey.PUSH_TOKEN_PERMISSION, Util.getPushPermissionStatus(SDKManager.getInstance().getmContext()) ? "1" : "2");
        if (deviceId != null) {
            params.put(ReportKey.PUSH_DEVICE_ID, deviceId);
        }

        // Added last, so native message entries override any base or token key with the same name.
        params.putAll(nativeMessage);
        String isAvalableS = "";
        if (isAvalable) {
            isAvalableS = "available";
        } else {
            isAvalableS = "unavailable";
        }
        GWHttp gw = null;
        try {
            // Sent before the request; the branches below then add a success or a fail event.
            sendGAMasssage("client_push_token_start", push, token, SDKManager.getInstance().getPushParamsBuilder().append("sdk_indet_status", isAvalableS));
            // The endpoint is the push type's token URL plus a fixed path; setData turns the map
            // into a URL-encoded form body.
            gw = GWHttp.connect(push.getTokenUrl() + "/api/push/ga/report_data.json").setMethod("post").setData(params).execute();
            String response = gw.getBody();
            LogUtils.d("Push,reportToken result:" + response);
            if (!TextUtils.isEmpty(response)) {
                JSONObject jsonObject = new JSONObject(response);
                // optInt gives 0 when code is missing or not numeric, so such a response also
                // counts as success.
                int code = jsonObject.optInt("code");
                if (code == 0) {
                    sendGAMasssage("client_push_token_success", push, token, SDKManager.getInstance().getPushParamsBuilder().append("sdk_indet_status", isAvalableS));
                } else {
                    sendGAMasssage("client_push_token_fail", push, token, SDKManager.getInstance().getPushParamsBuilder().append("push_token_errmsg", jsonObject.optString("error")).append("sdk_indet_status", isAvalableS));
                }
            } else {
                // Reached when getBody returned null after a read error or returned an empty body.
                sendGAMasssage("client_push_token_fail", push, token, SDKManager.getInstance().getPushParamsBuilder().append("push_token_errmsg", "response error").append("sdk_indet_status", isAvalableS));
            }
        } catch (Exception e) {
            // Covers connect, write and JSON parse failures; the exception message goes into the
            // fail event.
            sendGAMasssage("client_push_token_fail", push, token, SDKManager.getInstance().getPushParamsBuilder().append("push_token_errmsg", e.getMessage()).append("sdk_indet_status", isAvalableS));
            LogUtils.d("Push,reportToken fail:" + e.getMessage());
        }

    }

    /**
     * Re-reads every value on each call and overwrites the same keys, so user id, language, time
     * zone and session id are current at report time.
     */
    public synchronized void generateBaseParams() {
        baseParams.put(ReportKey.PUSH_TOKEN_PROJECT_ID, pushParams.getProjectId());
        // The product id is filled from the game id.
        baseParams.put(ReportKey.PUSH_TOKEN_PRODUCT_ID, pushParams.getGameId());
        baseParams.put(ReportKey.PUSH_TOKEN_APP_ID, pushParams.getAppId());
        baseParams.put(ReportKey.PUSH_TOKEN_CLIENT_ID, pushParams.getClientId());
        baseParams.put(ReportKey.PUSH_TOKEN_CLOUD_ID, pushParams.getCloudId());
        baseParams.put(ReportKey.PUSH_TOKEN_USER_ID, sdkManager.getUserId());
        baseParams.put(ReportKey.PUSH_TOKEN_OS_NAME, "Android");
        baseParams.put(ReportKey.PUSH_TOKEN_LANGUAGE, Util.getLanguage());
        baseParams.put(ReportKey.PUSH_TOKEN_TIMEZONE, Util.getCurrentTimeZone());
        baseParams.put(ReportKey.PUSH_TOKEN_PACKAGE, sdkManager.getmContext().getPackageName());
        baseParams.put(ReportKey.PUSH_BASE_VERSION, "1.0.22_20260812-RELEASE");
        baseParams.put(ReportKey.PUSH_SDK_SESSION_ID, SDKManager.pushSessionId);
    }

    /**
     * A null builder is replaced with one from SDKManager; the push type and token are appended to
     * every event.
     */
    private void sendGAMasssage(String event, PushEnum pushEnum, String token, ParamsBuilder params) {
        if (params == null) {
            params = SDKManager.getInstance().getPushParamsBuilder();
        }
        params.append("push_type", pushEnum.getType());
        params.append("push_channel_token", token);
        SDKManager.getInstance().getGasdk().track(event, params);
    }

    private static class Holder {
        private static final ReportPushToken ins = new ReportPushToken();
    }
}
