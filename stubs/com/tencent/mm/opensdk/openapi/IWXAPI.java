package com.tencent.mm.opensdk.openapi;

import java.util.Map;

/**
 * Stand-in for the WeChat Open SDK's API object, reduced to what the WeChat adapter hands on: a
 * share is a message of one kind ("webpage", "image" or "miniProgram") with its fields, sent to a
 * scene (0 chat, 1 moments, 2 favourites). WeChat's answer, its BaseResp error code (0 sent, -2
 * cancelled by the player), comes to the handler given with the message rather than through the
 * app's entry activity. See WXAPIFactory for the WeChat app it plays.
 */
public interface IWXAPI {
    boolean registerApp(String appId);

    boolean isWXAppInstalled();

    /** False when WeChat does not take the message (not installed, not registered, fields missing). */
    boolean sendReq(String kind, Map<String, Object> fields, int scene, RespHandler handler);

    interface RespHandler {
        void onResp(int errCode, String errStr);
    }
}
