/*
 * Reports newly created accounts by listening to two sources: the REGISTER_SUCCESS_DATA event and
 * the SDK login callback. Each check registers one handler on each source per call. The handlers
 * coordinate through static fields: track strings in checkUserIsRegister and a saved token in
 * checkUserIsRegisterAfterLogin. Nothing here removes a handler, so calling a check twice
 * registers a second pair.
 */
package com.alritra.gamesdk.login;

import android.text.TextUtils;

import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.api.SDKCallBacks;
import com.alritra.gamesdk.event.EventBus;
import com.alritra.gamesdk.event.EventHandler;
import com.alritra.gamesdk.util.SDKLog;

import org.json.JSONObject;

public class UserRegisterManager {
    /**
     * Token from the last registration event, held until a login callback with the same token uses
     * it.
     */
    private static String mRegisterToken = "";
    /**
     * Track ids from the latest login callback and the latest registration event.
     * checkUserIsRegister compares them so that a registration seen by both handlers is not
     * reported twice through the isCreate checks.
     */
    private static String listenerTrack = "";
    private static String registerTrack = "";

    public interface userRegisterListener {
        void call(Boolean isNewUser, String startFrom);
    }

    public interface RegisterListener {
        void call(String userId, String loginType);
    }

    public static void checkUserIsRegister(final userRegisterListener listener) {

        EventBus.subscribe("REGISTER_SUCCESS_DATA", new EventHandler() {
            @Override
            public void call(Object result) {
                // Example: an event with track t1 and isCreate "1" sets registerTrack to t1 and
                // reports if listenerTrack differs. A later login callback with track t1 then
                // finds both tracks equal and stays silent. If the login callback comes first, it
                // reports, and the later event skips the isCreate branch.
                if (result instanceof JSONObject) {
                    SDKLog.i("checkUserIsRegister received REGISTER_SUCCESS_DATA");
                    try {
                        JSONObject paramObject = ((JSONObject) result).optJSONObject("result");
                        // registerTrack is set before the null check, so an event without a result
                        // still updates it.
                        registerTrack = ((JSONObject) result).optString("track");
                        if (paramObject == null) {
                            return;
                        }
                        String startFrom = parseLoginType(paramObject);
                        // The isCreate check is skipped when this check fires, so one event calls
                        // listener at most once.
                        if ("true".equals(paramObject.optString("createUser"))) {
                            listener.call(true, startFrom);
                        } else if ("1".equals(paramObject.optString("isCreate")) && !registerTrack.equals(listenerTrack)) {
                            listener.call(true, startFrom);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        SDKCallBacks.getIns().addLoginListener(new SDKCallBack.Login() {
            @Override
            public void callback(int code, String msg) {
                SDKLog.d("checkUserIsRegister received addLoginListener msg");
                if (code == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        JSONObject paramObject = jsonObject.optJSONObject("result");
                        // listenerTrack is likewise updated even when the result is missing.
                        listenerTrack = jsonObject.optString("track");
                        if (paramObject == null) {
                            return;
                        }
                        String startFrom = parseLoginType(paramObject);
                        // Only isCreate is checked here; createUser is handled by the event path
                        // alone.
                        if ("1".equals(paramObject.optString("isCreate")) && !registerTrack.equals(listenerTrack)) {
                            listener.call(true, startFrom);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Prefers the part of snsId before the first colon, then role_user_type. A value of "channel"
     * is replaced by userType when that is present, and an empty outcome falls back to
     * loginChannelTypeC. Example: snsId "abc:42" gives "abc", while snsId ":42" has an empty first
     * part, so role_user_type is used.
     */
    private static String parseLoginType(JSONObject paramObject) {
        String startFrom = "";
        String snsId = paramObject.optString("snsId");
        String role_user_type = paramObject.optString("role_user_type");
        String loginChannelTypeC = paramObject.optString("loginChannelTypeC");
        String oriSnsId = "";
        if (!TextUtils.isEmpty(snsId)) {
            String[] split = snsId.split(":");
            if (split.length > 0) {
                oriSnsId = split[0];
            }
        }
        if (!TextUtils.isEmpty(oriSnsId)) {
            startFrom = oriSnsId;
        } else {
            startFrom = role_user_type;
        }
        if ("channel".equals(startFrom)) {
            String userType = paramObject.optString("userType");
            if (!TextUtils.isEmpty(userType)) {
                startFrom = userType;
            }
        }
        if (!TextUtils.isEmpty(startFrom)) {
            return startFrom;
        } else {
            return loginChannelTypeC;
        }
    }

    public static void checkUserIsRegisterAfterLogin(final RegisterListener listener) {
        EventBus.subscribe("REGISTER_SUCCESS_DATA", new EventHandler() {
            @Override
            public void call(Object result) {
                if (result instanceof JSONObject) {
                    SDKLog.i("checkUserIsRegister received REGISTER_SUCCESS_DATA");
                    try {
                        JSONObject resultObject = ((JSONObject) result).optJSONObject("result");
                        if (resultObject == null) {
                            return;
                        }
                        // Either flag stores the token, and when both are set the second check
                        // writes the same value again.
                        if ("true".equals(resultObject.optString("createUser"))) {
                            mRegisterToken = resultObject.optString("token");
                        }
                        if ("1".equals(resultObject.optString("isCreate"))) {
                            mRegisterToken = resultObject.optString("token");
                        }
                        SDKLog.d(" mRegisterToken set:" + !TextUtils.isEmpty(mRegisterToken));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        SDKCallBacks.getIns().addLoginListener(new SDKCallBack.Login() {
            @Override
            public void callback(int code, String msg) {
                SDKLog.d(" checkUserIsRegister received addLoginListener msg");
                if (code == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(msg);
                        JSONObject resultObject = jsonObject.optJSONObject("result");
                        if (resultObject == null) {
                            return;
                        }
                        String token = resultObject.optString("token");
                        String startFrom = parseLoginType(resultObject);
                        String isCreate = resultObject.optString("isCreate");
                        SDKLog.d(" mRegisterToken matches token:" + token.equals(mRegisterToken));
                        // A created account is reported on every such callback. A matching saved
                        // token is cleared, so the else branch cannot report the same token later.
                        if ("1".equals(isCreate)) {
                            if (token.equals(mRegisterToken)) {
                                mRegisterToken = "";
                            }
                            listener.call(resultObject.optString("userId"), startFrom);
                        } else if (token.equals(mRegisterToken) && !TextUtils.isEmpty(token)) {
                            mRegisterToken = "";
                            listener.call(resultObject.optString("userId"), startFrom);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

}
