/*
 * Adapts the game-facing LoginPayInterface to the SDKAPI, GameCenterApi and AiHelpApi singletons.
 * Most methods turn their parameters, often a JSON string, into the SDK's request objects, then
 * pass the SDK's result back to the caller's callback. Every login entry point sends the SDK
 * result to the one shared mSingleLogin listener and first stores the caller's LoginCallback in
 * mCurrentLoginCallback, so a newer login call replaces the callback of an older one. Channel
 * authorisation results (SnsInfo) fetched by checkChannelAccount are cached under both the channel
 * type and a random channel token, so that a later login, bind or unbind can reuse them once
 * without asking the user again. Sharing validates a resource map and publishes WeChat or Facebook
 * payloads on the EventBus, while analytics, crash reporting and store queries are forwarded
 * directly or as JSON "action" commands through thirdExtend.
 */
package com.alritra.sdk.sdk_inter_login_impl;

import android.app.Activity;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.alritra.gamesdk.api.AiHelpApi;
import com.alritra.gamesdk.api.SDKAPI;
import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.api.SDKCallBacks;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.api.v2.ExitParam;
import com.alritra.gamesdk.api.v2.GameCenterApi;
import com.alritra.gamesdk.api.v2.GameCenterUtil;
import com.alritra.gamesdk.api.v2.LoginParam;
import com.alritra.gamesdk.data.IsolationLocalKVReader;
import com.alritra.gamesdk.event.EventBus;
import com.alritra.gamesdk.event.data.FacebookShareData;
import com.alritra.gamesdk.event.data.PayEventData;
import com.alritra.gamesdk.event.data.WeixinShareData;
import com.alritra.gamesdk.login.model.SnsInfo;
import com.alritra.gamesdk.model.HelpAcknowledgment;
import com.alritra.gamesdk.model.HelpAsyncEventListener;
import com.alritra.gamesdk.model.HelpEventType;
import com.alritra.gamesdk.model.HelpInitParam;
import com.alritra.gamesdk.model.HelpShowParam;
import com.alritra.gamesdk.model.HelpUserConfig;
import com.alritra.gamesdk.model.InitParam;
import com.alritra.gamesdk.model.ServerLangEnum;
import com.alritra.gamesdk.pay.model.PayType;
import com.alritra.gamesdk.util.SDKLog;
import com.alritra.sdk.sdk_inter_layer.LogUtil;
import com.alritra.sdk.sdk_inter_layer.TyCommonParams;
import com.alritra.sdk.sdk_inter_layer.interfaces.BaseCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.BindCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.CheckChannelAccountCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.DeviceInfoCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.ExitGameCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.GetCountryCodeCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.GetGoogleAgeCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.LocalDeliverListener;
import com.alritra.sdk.sdk_inter_layer.interfaces.LoginCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.LoginPayInterface;
import com.alritra.sdk.sdk_inter_layer.interfaces.LogoutCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.OutsideRwdListener;
import com.alritra.sdk.sdk_inter_layer.interfaces.RegisterAiHelpAsyncEventListener;
import com.alritra.sdk.sdk_inter_layer.interfaces.SendCodeCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.ShareCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.UpdateEmailPwdCallback;
import com.alritra.sdk.sdk_inter_layer.params.AiHelpLoginParams;
import com.alritra.sdk.sdk_inter_layer.params.InitParams;
import com.alritra.sdk.sdk_inter_layer.params.PayParams;
import com.alritra.sdk.sdk_inter_layer.params.ShareParams;
import com.alritra.sdk.sdk_inter_layer.params.ShowAiHelpParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the login, logout and share callbacks and the SnsInfo cache as instance state. The
 * callback fields are public, and this instance is handed to SingleLogin and ShareWeixinCallback,
 * so code outside this class can reach them.
 */
public class LoginPayImpl implements LoginPayInterface{

    private static final String TAG = "LoginImpl";
    /**
     * Key in the "loginPayImpl" isolated key-value store. silentLogin() reads it and saveToken()
     * writes it; logout() writes an empty string under it, so a silent login after logout fails on
     * the empty-token check.
     */
    private static final String KEY_TOKEN = "token";
    /**
     * Callback of the latest login attempt that reached the SDK. Each login path assigns it just
     * before starting its request, so when the shared mSingleLogin listener gets a result, only
     * the most recent caller is reachable through this field.
     */
    public LoginCallback mCurrentLoginCallback;
    /**
     * Assigned by logout() before the SDK logout starts; this class only stores it and never
     * invokes it itself.
     */
    public LogoutCallback mLogoutCallback;
    //登陆回调
    private final SingleLogin mSingleLogin = new SingleLogin(this);
    //登出回调
    public LogoutCallback mInitAutoLogoutCallback;
    //缓存不同channelToken 对应的SnsInfo
    private final LinkedHashMap<String, SnsInfo> mCacheSnsInfo = new LinkedHashMap<>();
    /**
     * Replaced at the start of each share() call. The Facebook result callback reads this field
     * when the result arrives, so results from overlapping shares all go to the most recent
     * caller's callback.
     */
    public ShareCallback mCurrentShareCallback;


    /**
     * Configures AiHelp, if requested, before initialising SDKAPI with the client ID, numeric app
     * ID, a primary server URL and an optional list of backup URLs.
     */
    @Override
    public void init(InitParams initParams, final Activity activity) {
        // Any exception thrown during setup is caught and only logged, for example a non-numeric
        // app ID rejected by Integer.valueOf. In that case SDKAPI.init is not reached and the
        // caller receives no failure signal.
        try {
            // The AiHelp custom parameters must be set before SDKAPI.init. They are set only when
            // an aihelp block is supplied; otherwise AiHelp keeps its own defaults.
            if (initParams != null && initParams.aihelp != null) {
                AiHelpApi.getInstance().setCustomInitParam(HelpInitParam.newBuilder()
                        .withInChinaMainland(initParams.aihelp.isInChinaMainland)
                        .withInIndian(initParams.aihelp.isInIndia)
                        .build());
            }
            String serverUrl = initParams.serverURL;
            // An empty or null serverURL falls back to the "ty_server_url" string held by
            // SDKWrapper. A non-empty value is used as given.
            if (TextUtils.isEmpty(initParams.serverURL)) {
                serverUrl = SDKWrapper.getInstance()
                        .getStringData("ty_server_url");
            }
            // Starts as an empty list, so the SDK always receives a non-null list. Arrays.asList
            // returns a fixed-size view backed by the caller's array, so the SDK cannot add to or
            // remove from it.
            List<String> urlList = new ArrayList<>();
            if (initParams.serverURLs != null && initParams.serverURLs.length > 0) {
                urlList = Arrays.asList(initParams.serverURLs);
            }
            InitParam initParam = new InitParam.Builder()
                    .withActivity(activity)
                    .withClientId(TyCommonParams.getInstance().getClientID())
                    .withAppId(Integer.valueOf(TyCommonParams.getInstance().getAppID()))
                    .withServerUrl(serverUrl)
                    .withServerList(urlList)
                    .build();
            SDKAPI.getIns().init(initParam);
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.d(TAG, "initFail:" + e.getMessage());
        }
    }

    /**
     * Hands the SDK a DeviceInfoImpl wrapper around the caller's callback; the device ID arrives
     * asynchronously through that wrapper.
     */
    @Override
    public void getDeviceInfo(DeviceInfoCallback deviceInfoCallback) {
        SDKAPI.getIns().getDeviceId(new DeviceInfoImpl(deviceInfoCallback));
    }

    /**
     * A null listener is passed straight through, which removes any earlier listener. A non-null
     * listener is wrapped in LocalDeliverListenerImpl so SDK events reach the caller's interface
     * type.
     */
    @Override
    public void setLocalDeliverListener(LocalDeliverListener listener) {
        if (listener == null) {
            SDKAPI.getIns().setLocalDeliverListener(null);
        } else {
            SDKAPI.getIns().setLocalDeliverListener(new LocalDeliverListenerImpl(listener));
        }
    }

    /**
     * Same pattern as setLocalDeliverListener: null clears the listener, otherwise the listener is
     * wrapped in an adapter.
     */
    @Override
    public void setOutsideRwdListener(OutsideRwdListener outsideRwdListener) {
        if (outsideRwdListener == null) {
            SDKAPI.getIns().setOutSideRwdlistener(null);
        } else {
            SDKAPI.getIns().setOutSideRwdlistener(new OutsideRwdListenerImpl(outsideRwdListener));
        }
    }

    /**
     * 使用本地保存的token自动登陆
     */
    @Override
    public void silentLogin(LoginCallback loginCallback) {
        // Reads from the same store instance name that saveToken() writes to. The value may be
        // null or empty, and the overload below fails fast in both cases.
        String localToken = new IsolationLocalKVReader("loginPayImpl")
                .read(KEY_TOKEN);
        silentLogin(localToken, loginCallback);
    }

    @Override
    public void silentLogin(String token, LoginCallback loginCallback) {
        // Silent login needs GameCenterUtil.FEATURE_SILENT_LOGIN; without it the callback fails at
        // once and no request is made. An empty token, including the "" that logout stores, also
        // fails before any SDK call.
        if (GameCenterUtil.getIns().
                isSupportFeature(GameCenterUtil.FEATURE_SILENT_LOGIN)) {
            if (TextUtils.isEmpty(token)) {
                loginCallback.onFail(2025022001, "token is empty");
            } else {
                // The callback is stored only on the path that actually sends a request. The two
                // early failures answer the caller directly and leave the previous callback in
                // place.
                mCurrentLoginCallback = loginCallback;
                SDKAPI.getIns().loginByToken(token, mSingleLogin);
            }
        } else {
            final int errorCode = 2025020601;
            loginCallback.onFail(errorCode, "not support silent login");
        }
    }

    /**
     * Writes the value and commits it to the isolated store. Within this class only logout() calls
     * it, with an empty string, which blocks the next silentLogin().
     */
    public void saveToken(String token) {
        new IsolationLocalKVReader("loginPayImpl")
                .write(KEY_TOKEN, token)
                .commit();
    }

    /**
     * Uses an authorisation cached by an earlier checkChannelAccount() when one exists. For
     * example, after a check for "google" caches info A, loginByType("google") logs in with A
     * through loginBySnsInfo and removes both cache keys for A. A second call then finds nothing
     * cached and starts a fresh loginByType.
     */
    @Override
    public void loginByType(String channelType, LoginCallback loginCallback) {
        LogUtil.d(TAG, "loginByType, start, type:" + channelType);
        mCurrentLoginCallback = loginCallback;
        // takeCachedSnsInfo consumes the cached entry, so a cached authorisation is used for at
        // most one login.
        SnsInfo snsInfo = takeCachedSnsInfo(channelType);
        if (snsInfo == null) {
            SDKAPI.getIns().loginByType(channelType, mSingleLogin);
        } else {
            SDKAPI.getIns().loginBySnsInfo(snsInfo, mSingleLogin);
        }
        LogUtil.d(TAG, "loginByType, end.");
    }

    @Override
    public void loginByTypeWithExtra(final String channelType,
                                     String channelExtraInfo, LoginCallback loginCallback) {
        LogUtil.d(TAG, "loginByTypeWithExtra, start, type:" + channelType);
        // channelType must be non-null because equals is called on it. channelExtraInfo must be a
        // JSON object; missing fields become empty strings through optString.
        if (channelType.equals("uidPwd")) {
            try {
                // If the JSON is invalid, the failure is reported with -1 and the exception
                // message, and mCurrentLoginCallback is left unchanged.
                JSONObject jsonObject = new JSONObject(channelExtraInfo);
                String uid = jsonObject.optString("uid");
                String pwd = jsonObject.optString("password");
                mCurrentLoginCallback = loginCallback;
                SDKAPI.getIns().loginByPwd(uid, pwd, mSingleLogin);
            } catch (JSONException e) {
                e.printStackTrace();
                loginCallback.onFail(-1, e.getMessage());
            }
        } else if (channelType.equals("emailCode")) {
            try {
                JSONObject jsonObject = new JSONObject(channelExtraInfo);
                // Expects {"emailNumber":..., "emailCode":...}; a missing field is sent as an
                // empty string.
                String emailNumber = jsonObject.optString("emailNumber", "");
                String emailCode = jsonObject.optString("emailCode");
                mCurrentLoginCallback = loginCallback;
                SDKAPI.getIns().loginByEmailVerifyCode(emailNumber, emailCode, mSingleLogin);
            } catch (JSONException e) {
                e.printStackTrace();
                loginCallback.onFail(-1, e.getMessage());
            }
        } else if (channelType.equals("emailPwd")) {
            try {
                JSONObject jsonObject = new JSONObject(channelExtraInfo);
                // Expects {"emailNumber":..., "password":...}, the same "password" key that the
                // uid/password branch uses.
                String emailNumber = jsonObject.optString("emailNumber", "");
                String emailPwd = jsonObject.optString("password");
                mCurrentLoginCallback = loginCallback;
                SDKAPI.getIns().loginByEmailPwd(emailNumber, emailPwd, mSingleLogin);
            } catch (JSONException e) {
                e.printStackTrace();
                loginCallback.onFail(-1, e.getMessage());
            }
        } else {
            // Every other channel type ignores channelExtraInfo and takes the cached-or-fresh path
            // of loginByType().
            loginByType(channelType, loginCallback);
        }
    }

    @Override
    public void login(LoginCallback loginCallback) {
        LogUtil.d(TAG, "login, start");
        // Uses GameCenterApi with default LoginParam values, unlike the type-specific paths, which
        // call SDKAPI.
        mCurrentLoginCallback = loginCallback;
        LoginParam loginParam = LoginParam.newBuilder().build();
        GameCenterApi.getInstance().login(loginParam, mSingleLogin);
        LogUtil.d(TAG, "login, end");
    }

    @Override
    public void logout(LogoutCallback logoutCallback) {
        LogUtil.d(TAG, "logout, start");
        // The cache is cleared before the SDK logout so the next account cannot pick up an
        // authorisation fetched for this one. The stored token is blanked last so that a later
        // silentLogin() fails at once.
        mLogoutCallback = logoutCallback;
        clearCachedSnsInfo();
        SDKAPI.getIns().logout();
        saveToken("");
    }

    @Override
    public void clearChannelLoginState(String channelType) {
        LogUtil.d(TAG, "clearChannelLoginState, start");
        // Drops the cached SnsInfo for this type, together with its token alias, and then logs out
        // of that one channel only. The game account session is left alone.
        removeCachedSnsInfo(channelType);
        SDKAPI.getIns().logout(channelType);
    }

    @Override
    public List<String> getBindTypes() {
        // Returns a new empty list on every call; no bind types are reported.
        return new LinkedList<>();
    }

    //领取缓存的用户信息
    private synchronized SnsInfo takeCachedSnsInfo(String channelTokenOrChannelType) {
        // One-shot read. With the cache {"fb"→A, "fb:1234"→A}, take("fb:1234") returns A and
        // empties the map, so a following take("fb") returns null.
        SnsInfo snsInfo = mCacheSnsInfo.get(channelTokenOrChannelType);
        removeCachedSnsInfo(channelTokenOrChannelType);
        return snsInfo;
    }

    //缓存用户信息
    private synchronized void cacheSnsInfo(String channelType,
                                           String channelToken, SnsInfo snsInfo) {
        // Removes the old SnsInfo for this type, along with its old token, before storing the new
        // one under both keys. As a result, only the most recently issued token for a channel type
        // can still be redeemed.
        removeCachedSnsInfo(channelType);
        mCacheSnsInfo.put(channelType, snsInfo);
        mCacheSnsInfo.put(channelToken, snsInfo);
    }

    private synchronized void removeCachedSnsInfo(String channelTokenOrChannelType) {
        // A key that is not present is a no-op. Otherwise every entry whose value is the same
        // object (compared with ==, not equals) is removed through the iterator, which avoids a
        // ConcurrentModificationException during the loop.
        SnsInfo mappedSnsInfo = mCacheSnsInfo.get(channelTokenOrChannelType);
        if (mappedSnsInfo == null) {
            return;
        }
        Iterator<Map.Entry<String, SnsInfo>> iterator = mCacheSnsInfo.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, SnsInfo> entry = iterator.next();
            if (entry.getValue() == mappedSnsInfo) {
                iterator.remove();
            }
        }
    }

    /**
     * Used only by logout(). It drops every cached authorisation for every channel.
     */
    private synchronized void clearCachedSnsInfo() {
        mCacheSnsInfo.clear();
    }

    @Override
    public void checkChannelAccount(final String channelType,
                                    final CheckChannelAccountCallback callback) {
        // Drops any earlier cached authorisation for this type first, so a failed or cancelled
        // check cannot leave an older SnsInfo for bind or login to pick up.
        removeCachedSnsInfo(channelType);
        SDKAPI.getIns().getSnsInfo(channelType, new SDKCallBack<SnsInfo>() {
            @Override
            public void call(int code, SnsInfo snsInfo, String errorMsg) {
                LogUtil.d(TAG, "getSnsInfo, code:" + code + ", msg:" + errorMsg);
                // Outcome codes seen by the caller: 0 means authorised and not yet bound; -4 means
                // authorised but already bound; -3 means the bind check reported an error; -2
                // means the check request itself failed; -10 means getSnsInfo returned code 5; -1
                // means any other authorisation failure. Only the 0 and -4 outcomes include a
                // channel token.
                if (code == 0 && snsInfo != null) {
                    //拉到了三方厂商的授权信息
                    final String channelToken = channelType + ":" +
                            UUID.randomUUID();
                    SDKAPI.getIns().checkSnsInfo(snsInfo,
                            new SDKCallBack.Base1() {
                                @Override
                                public void callback(int code, String msg) {
                                    // The reply message must be JSON containing a "result" object
                                    // with "code" and "exist" fields. A missing "result" is
                                    // replaced by an empty object, which gives code -1 and
                                    // therefore outcome -3.
                                    if (code == 0 && !TextUtils.isEmpty(msg)) {
                                        try {
                                            JSONObject response = new JSONObject(msg);
                                            JSONObject result = response.optJSONObject("result");
                                            if (result == null) {
                                                result = new JSONObject();
                                            }
                                            int resultCode = result.optInt("code", -1);
                                            // A missing "exist" reads as 0 and counts as not
                                            // bound. For example, {"result":{"code":0}} yields
                                            // outcome 0 with a token.
                                            int isBind = result.optInt("exist");//0:渠道账号没有绑定过用户，非0:渠道账号已绑定过用户
                                            if (resultCode != 0) {
                                                //检查渠道是否绑定失败
                                                callback.onCheckResult(-3, msg, "");
                                            } else {
                                                // Both the 0 and -4 outcomes cache the SnsInfo, so
                                                // the caller can go on to bind, log in or unbind
                                                // with the returned token either way.
                                                if (isBind == 0) {
                                                    //当前渠道没有被绑定过
                                                    cacheSnsInfo(channelType, channelToken, snsInfo);
                                                    callback.onCheckResult(0, msg, channelToken);
                                                } else {
                                                    //这个渠道已经绑定了一个用户，不能绑定多个用户
                                                    cacheSnsInfo(channelType, channelToken, snsInfo);
                                                    callback.onCheckResult(-4, msg, channelToken);
                                                }
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        callback.onCheckResult(-2, msg, "");
                                    }
                                }
                            });
                } else if (code == 5) {
                    callback.onCheckResult(-10, errorMsg, "");
                } else {
                    callback.onCheckResult(-1, errorMsg, "");
                }
            }
        });
    }

    @Override
    public void checkChannelAccountWithExtra(String channelType, String channelExtraInfo,
                                             final CheckChannelAccountCallback checkChannelAccountCallback) {
        // Only "emailCode" is handled here. It checks whether the currently logged-in account (uid
        // and token from SDKWrapper) already has an email bound, and ignores channelExtraInfo.
        // Every other type uses the SnsInfo check. A null channelType throws from the switch.
        switch (channelType) {
            case "emailCode":
                SDKAPI.getIns().checkUserIsBindEmail(SDKWrapper.getInstance().getUid(), SDKWrapper.getInstance().getToken(), new SDKCallBack<JSONObject>() {
                    @Override
                    public void call(int code, JSONObject json, String errorMsg) {
                        Log.d(TAG, "checkChannelAccountWithExtra, code:" + code + ", json:" + json + ", errorMsg:" + errorMsg);
                        // An SDK failure or an empty reply passes the SDK's code and message
                        // through unchanged. None of these email outcomes returns a channel token.
                        if (code != 0 || json == null) {
                            checkChannelAccountCallback.onCheckResult(code, errorMsg, "");
                        } else {
                            // "code" is read as a string, defaulting to "-3", and only "0" counts
                            // as success. "isBind" must be exactly "true" to give -4. A missing
                            // value ("unknown") or any other value gives 0.
                            String result = json.optString("code", "-3");
                            String isBind = json.optString("isBind", "unknown");
                            if (result.equals("0")) {
                                if (isBind.equals("true")) {
                                    checkChannelAccountCallback.onCheckResult(-4, json.toString(), "");
                                } else {
                                    checkChannelAccountCallback.onCheckResult(0, json.toString(), "");
                                }
                            } else {
                                checkChannelAccountCallback.onCheckResult(-3, json.toString(), "");
                            }
                        }
                    }
                });
                break;
            default:
                checkChannelAccount(channelType, checkChannelAccountCallback);
                break;
        }
    }

    @Override
    public void bindChannelAccount(String channelType,
                                   String channelToken, BindCallback callback) {
        // Lookup order: the token first, then the channel type. Each hit consumes the entry and
        // its alias. Only when both miss does getSnsInfo ask the user to authorise again.
        SnsInfo snsInfo = TextUtils.isEmpty(channelToken) ?
                null : takeCachedSnsInfo(channelToken);
        if (snsInfo == null) {
            snsInfo = takeCachedSnsInfo(channelType);
        }
        if (snsInfo == null) {
            //拉起三方手机厂商的授权界面来获取SnsInfo
            SDKAPI.getIns().getSnsInfo(channelType, new SDKCallBack<SnsInfo>() {
                @Override
                public void call(int code, SnsInfo snsInfo, String errorMsg) {
                    LogUtil.d(TAG, "getSnsInfo, code:" + code + ", msg:" + errorMsg);
                    if (code == 0 && snsInfo != null) {
                        realBindChannelAccount(snsInfo, callback);
                    } else if (code == 5) {
                        //用户取消了授权
                        callback.onBindResult(-10, errorMsg);
                    } else {
                        //其它错误
                        callback.onBindResult(-1, errorMsg);
                    }
                }
            });
        } else {
            realBindChannelAccount(snsInfo, callback);
        }
    }

    @Override
    public void bindChannelAccountWithExtra(final String channelType, String channelToken, String channelExtraInfo, final BindCallback bindCallback) {
        // Only "emailCode" takes the email path; every other channel binds with an SnsInfo, and
        // channelExtraInfo is not used.
        switch (channelType) {
            case "emailCode":
                bindEmail(channelExtraInfo, bindCallback);
                break;
            default:
                bindChannelAccount(channelType, channelToken, bindCallback);
                break;
        }
    }

    /**
     * Binds the email in channelExtraInfo ({"emailNumber":..., "emailCode":...}) to the account
     * that SDKWrapper reports as logged in. Invalid JSON reports -1 with the parser message.
     */
    private void bindEmail(String channelExtraInfo, final BindCallback bindCallback) {
        Log.d(TAG, "bindEmail, start");
        try {
            JSONObject jsonObject = new JSONObject(channelExtraInfo);
            String emailNumber = jsonObject.optString("emailNumber", "");
            String emailCode = jsonObject.optString("emailCode", "");
            SDKAPI.getIns().bindByEmailVerifyCode(emailNumber, emailCode, SDKWrapper.getInstance().getUid(), SDKWrapper.getInstance().getToken(),
                    new SDKCallBack<JSONObject>() {
                        @Override
                        public void call(int code, JSONObject data, String errorMsg) {
                            if (code == 0) {
                                // On success the SDK data is wrapped under a "result" key, e.g.
                                // {"a":1} becomes {"result":{"a":1}}. Android's JSONObject.put
                                // drops a null value, so null data gives "{}".
                                JSONObject result = new JSONObject();
                                try {
                                    result.put("result", data);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                bindCallback.onBindResult(0, result.toString());
                            } else {
                                bindCallback.onBindResult(code, errorMsg);
                            }
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            bindCallback.onBindResult(-1, e.getMessage());
        }
    }

    /**
     * Binds to the uid that SDKWrapper currently reports, not to an id from the caller. The SDK's
     * code and message are forwarded unchanged on both success and failure.
     */
    private void realBindChannelAccount(SnsInfo snsInfo, final BindCallback bindCallback) {
        //将渠道账号与玩家账号绑定
        SDKAPI.getIns().bindBySnsId(snsInfo,
                SDKWrapper.getInstance().getUid(),
                new SDKCallBack.Base1() {
                    @Override
                    public void callback(int code, String msg) {
                        Log.d(TAG, "");
                        if (code == 0) {
                            bindCallback.onBindResult(0, msg);
                        } else {
                            bindCallback.onBindResult(code, msg);
                        }
                    }
                });
    }

    @Override
    public void exitGame(String channelType, final ExitGameCallback exitGameCallback) {
        // channelType is not used; the exit dialog is always requested from GameCenterApi with
        // default ExitParam values.
        ExitParam exitParam = ExitParam.newBuilder().build();
        GameCenterApi.getInstance().exitGame(exitParam, new ExitCallbackImpl(exitGameCallback));
    }

    @Override
    public void getSkuDetailsList(final BaseCallback baseCallback) {
        LogUtil.d(TAG, "getSkuDetailsList, start");
        // Issued as a JSON "action" command through thirdExtend, and the result comes back through
        // GetSKuDetailsImpl. A failure while building or sending the command is only logged, and
        // the callback is not called.
        JSONObject json = new JSONObject();
        try {
            json.put("action", "ACTION_GET_SKU_DETAILS_LIST");
            SDKAPI.getIns().thirdExtend(json.toString(), new GetSKuDetailsImpl(baseCallback));
        } catch (Exception e) {
            LogUtil.d(TAG, "getSkuDetailsList, e:" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void charge(final PayParams payParams) {
        LogUtil.d(TAG, "charge, start");
        // Copies the product fields into a PayReq. gameOrderId goes into payReq.appInfo, while
        // serverAppInfo goes into extra["appInfo"]. Unlike pay(), extraParams is not merged into
        // the extra map here.
        PayEventData.PayReq payReq = new PayEventData.PayReq();
        payReq.prodId = payParams.productId;
        payReq.gameId = payParams.gameId;
        payReq.prodName = payParams.productName;
        payReq.prodCount = payParams.productCount;
        payReq.prodPrice = payParams.productPrice;
        payReq.appInfo = payParams.gameOrderId;

        HashMap<String, String> extraMap = new HashMap<>();
        extraMap.put("appInfo", payParams.serverAppInfo);//服务器信息
        payReq.extra = extraMap;

        // ChargeImpl keeps payParams so that it can report the result against the original
        // request.
        SDKAPI.getIns().charge(payReq, new ChargeImpl(payParams));//发起支付

    }

    @Override
    public void pay(PayParams payParams) {
        // payParams must be non-null because toString is called while logging. A non-empty
        // chargeService selects the payNew route with an explicit pay type; otherwise the older
        // pay() call is used.
        LogUtil.d(TAG, "pay, start, params:" + payParams.toString());
        PayImpl payImpl = new PayImpl(payParams);
        if (!TextUtils.isEmpty(payParams.chargeService)) {
            //chargeService 用来指定paytype
            PayEventData.PayData payData = new PayEventData.PayData();
            PayType payType = new PayType();
            PayEventData.PayReq payReq = new PayEventData.PayReq();

            payReq.prodId = payParams.productId;
            payReq.gameId = payParams.gameId;
            payReq.prodName = payParams.productName;
            payReq.prodCount = payParams.productCount;
            payReq.prodPrice = payParams.productPrice;
            payReq.appInfo = payParams.gameOrderId;
            payReq.extra = buildPayExtra(payParams);

            // The payType string comes straight from chargeService, and no checks are done here.
            payData.payReq = payReq;
            payType.paytype = payParams.chargeService;

            SDKAPI.getIns().payNew(payData, payType, payImpl);
        } else {
            HashMap<String, String> extraMap = buildPayExtra(payParams);
            int gameId = -1;
            try {
                // gameId must parse as an int for the older route. "12" becomes 12, while "abc",
                // null or an empty value leaves it at -1.
                gameId = Integer.parseInt(payParams.gameId);
            } catch (Exception ignored) {
            }
            SDKAPI.getIns().pay(payParams.productId,
                    payParams.productName,
                    payParams.productCount,
                    gameId,
                    payImpl, payParams.gameOrderId, extraMap);
        }
    }

    /**
     * Flattens extraParams (a JSON object) into string pairs and then adds appInfo. Given
     * extraParams {"a":1,"b":null,"appInfo":"x"} and serverAppInfo "s", the result is
     * {"a":"1","appInfo":"s"}. Nested objects become their JSON text. Invalid JSON is logged and
     * skipped, so the map still contains appInfo.
     */
    private HashMap<String, String> buildPayExtra(PayParams payParams) {
        HashMap<String, String> extraMap = new HashMap<>();
        if (payParams != null && !TextUtils.isEmpty(payParams.extraParams)) {
            try {
                JSONObject originExtra = new JSONObject(payParams.extraParams);
                Iterator<String> keys = originExtra.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = originExtra.opt(key);
                    if (value == null || value == JSONObject.NULL) {
                        continue;
                    }
                    extraMap.put(key, String.valueOf(value));
                }
            } catch (JSONException e) {
                LogUtil.d(TAG, "pay, invalid extraParams: " + payParams.extraParams);
            }
        }
        if (payParams != null) {
            // Put last on purpose, so serverAppInfo always replaces any "appInfo" key that came
            // from extraParams.
            extraMap.put("appInfo", payParams.serverAppInfo);
        }
        return extraMap;
    }

    @Override
    public void appsFlyerEventReport(String eventName, String jsonParams) {
        try {
            JSONObject jsonObject = new JSONObject(jsonParams);
            Iterator<String> keys = jsonObject.keys();
            HashMap<String, String> map = new HashMap<>(jsonObject.length());
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.getString(key);
                map.put(key, value);
            }
            LogUtil.d(TAG, "appsFlyerEventReport, start, eventName:" + eventName + ", jsonParams:" + jsonParams);
            SDKAPI.getIns().appsFlyerEventReport(eventName, map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void appsFlyerAdRevenueReport(String jsonParams) {
        try {
            // jsonToStringMap throws JSONException for malformed input, which is caught below, so
            // nothing is reported in that case.
            HashMap<String, String> revenueMap = jsonToStringMap(jsonParams);
            LogUtil.d(TAG, "appsFlyerAdRevenueReport, start, jsonParams:" + jsonParams);
            SDKAPI.getIns().appsFlyerAdRevenueReport(revenueMap);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getAppsFlyerDeviceId(final BaseCallback baseCallback) {
        // The id arrives asynchronously through the GetAfDidCallback wrapper.
        SDKAPI.getIns().getAppsFlyerDeviceId(new GetAfDidCallback(baseCallback));
    }

    @Override
    public void setAppsFlyerCommonParam(String jsonParam) {
        // Same conversion as appsFlyerEventReport: keys are turned into a string map, and any
        // parse error cancels the call.
        try {
            JSONObject jsonObject = new JSONObject(jsonParam);
            Iterator<String> keys = jsonObject.keys();
            HashMap<String, String> map = new HashMap<>(jsonObject.length());
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.getString(key);
                map.put(key, value);
            }
            LogUtil.d(TAG, "setAppsFlyerCommonParam, start, jsonParam:" + jsonParam);
            SDKAPI.getIns().setAppsFlyerCommonParam(map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Package-private helper. optString with "" as the default turns each value into text; for
     * example, {"rev":0.5,"cur":"USD"} becomes {"rev":"0.5","cur":"USD"}. The result is a HashMap,
     * so the JSON key order is not kept.
     */
    static HashMap<String, String> jsonToStringMap(String jsonParam) throws JSONException {
        JSONObject jsonObject = new JSONObject(jsonParam);
        final Iterator<String> keys = jsonObject.keys();
        HashMap<String, String> map = new HashMap<>(jsonObject.length());
        while (keys.hasNext()) {
            final String key = keys.next();
            final String value = jsonObject.optString(key, "");
            map.put(key, value);
        }
        return map;
    }

    @Override
    public void firebaseEventReport(String eventName, String jsonParam) {
        try {
            // Builds the event parameters the same way as appsFlyerEventReport. Invalid JSON means
            // the event is not sent.
            JSONObject jsonObject = new JSONObject(jsonParam);
            Iterator<String> keys = jsonObject.keys();
            HashMap<String, String> map = new HashMap<>(jsonObject.length());
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.getString(key);
                map.put(key, value);
            }
            LogUtil.d(TAG, "firebaseEventReport, start, eventName:" + eventName + ", jsonParams:" + jsonParam);
            SDKAPI.getIns().firebaseEventReport(eventName, map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setFirebaseUserProperty(String jsonParam) {
        try {
            // Each JSON key becomes one user property with a string value; if the JSON cannot be
            // parsed, nothing is set.
            JSONObject jsonObject = new JSONObject(jsonParam);
            Iterator<String> keys = jsonObject.keys();
            HashMap<String, String> map = new HashMap<>(jsonObject.length());
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.getString(key);
                map.put(key, value);
            }
            LogUtil.d(TAG, "setFirebaseUserProperty, start, jsonParam:" + jsonParam);
            SDKAPI.getIns().setFirebaseUserProperty(map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setFirebaseCommonParam(String jsonParam) {
        try {
            // Same flat conversion as the other Firebase methods; a parse error leaves the common
            // parameters unchanged.
            JSONObject jsonObject = new JSONObject(jsonParam);
            Iterator<String> keys = jsonObject.keys();
            HashMap<String, String> map = new HashMap<>(jsonObject.length());
            while (keys.hasNext()) {
                String key = keys.next();
                String value = jsonObject.getString(key);
                map.put(key, value);
            }
            LogUtil.d(TAG, "setFirebaseCommonParam, start, jsonParam:" + jsonParam);
            SDKAPI.getIns().setFirebaseCommonParam(map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void share(ShareParams shareParams) {
        // Checks run in order: null params, then channel, then resource, then a live Activity.
        // Each failed check reports onShareFail, if a callback was given, and returns. A null
        // shareParams returns silently because no callback is known yet.
        LogUtil.d(TAG, "share, shareParams:" + shareParams);
        if (shareParams == null) {
            LogUtil.d(TAG, "share, shareParams is null");
            return;
        }
        //设置微信的分享回调
        SDKCallBacks.getIns().setWeixin(new ShareWeixinCallback(this));
        // Assigned before validation so that early failures are reported to this share's own
        // callback and not to an earlier one.
        mCurrentShareCallback = shareParams.shareCallback;
        try {
            if (shareParams.channel == null || shareParams.channel.isEmpty()) {
                LogUtil.d(TAG, "share, channel is null or empty");
                if (mCurrentShareCallback != null) {
                    mCurrentShareCallback.onShareFail("channel is null or empty");
                }
                return;
            }

            // Accepted channels are "wx", "facebook" and "fb"; "facebook" and "fb" both take the
            // Facebook path.
            if (!shareParams.channel.equals("wx")
                    && !shareParams.channel.equals("facebook")
                    && !shareParams.channel.equals("fb")) {
                LogUtil.d(TAG, "share, unsupported channel:" + shareParams.channel);
                if (mCurrentShareCallback != null) {
                    mCurrentShareCallback.onShareFail("unsupported channel:" + shareParams.channel);
                }
                return;
            }

            if (shareParams.resource == null) {
                LogUtil.d(TAG, "share, resource is null");
                if (mCurrentShareCallback != null) {
                    mCurrentShareCallback.onShareFail("resource is null");
                }
                return;
            }

            Activity activity = SDKWrapper.getInstance().getAct();
            if (activity == null || activity.isFinishing()) {
                LogUtil.d(TAG, "share, activity is null or finishing");
                if (mCurrentShareCallback != null) {
                    mCurrentShareCallback.onShareFail("activity is null or finishing");
                }
                return;
            }

            if (shareParams.channel.equals("wx")) {
                // resource.get("type") is cast to String. A non-String value throws
                // ClassCastException, which the outer catch turns into onShareFail with its
                // message. Type names are case-sensitive.
                String type = (String) shareParams.resource.get("type");
                if ("link".equals(type)) {
                    shareWxLink(shareParams);
                } else if ("image".equals(type)) {
                    shareWxImage(shareParams);
                } else if ("miniData".equals(type)) {
                    shareMiniData(shareParams);
                } else {
                    LogUtil.d(TAG, "share, unsupported wx type:" + type);
                    if (mCurrentShareCallback != null) {
                        mCurrentShareCallback.onShareFail("unsupported wx type:" + type);
                    }
                }
            } else {
                shareFacebook(shareParams);
            }

        } catch (Exception e) {
            LogUtil.d(TAG, "share, exception:" + e.getMessage());
            if (mCurrentShareCallback != null) {
                mCurrentShareCallback.onShareFail(e.getMessage());
            }
        }
    }

    /**
     * Builds a mini-program payload from the resource map and publishes it on "WEIXIN_SHARE_MINI".
     * No result is reported from here.
     */
    private void shareMiniData(ShareParams shareParams) {
        WeixinShareData.MiniData miniData = new WeixinShareData.MiniData();
        miniData.appId = (String) shareParams.resource.get("appId");
        miniData.miniPath = (String) shareParams.resource.get("miniPath");
        try {
            // miniProgramType must be a numeric string. A missing, non-numeric or non-String value
            // (a ClassCastException inside the try) falls back to 0.
            miniData.miniProgramType = Integer.parseInt(
                    (String) shareParams.resource.get("miniProgramType"));
        } catch (Exception e) {
            miniData.miniProgramType = 0;
        }
        miniData.title = (String) shareParams.resource.get("title");
        miniData.des = (String) shareParams.resource.get("des");
        miniData.picResPath = (String) shareParams.resource.get("picResPath");

        EventBus.publish("WEIXIN_SHARE_MINI", miniData);
    }

    private void shareWxImage(ShareParams shareParams) {
        WeixinShareData.PicData picData = new WeixinShareData.PicData();
        picData.title = (String) shareParams.resource.get("title");
        picData.des = (String) shareParams.resource.get("des");
        picData.path = (String) shareParams.resource.get("path");
        // If "extra" is present but not a Map, the cast throws outside the inner try, and share()
        // reports it as a failure.
        Map<String, String> extra = (Map<String, String>) shareParams.resource.get("extra");
        if (extra != null) {
            // "target" becomes picData.type. A missing extra, a missing or non-numeric target, or
            // a non-String target (whose cast fails inside the try) all give 0.
            try {
                picData.type = Integer.parseInt(extra.get("target"));
            } catch (Exception e) {
                picData.type = 0;
            }
        } else {
            picData.type = 0;
        }
        EventBus.publish("WEIXIN_SHARE_PICTURE", picData);
    }

    private void shareWxLink(ShareParams shareParams) {
        WeixinShareData.UrlData urlData = new WeixinShareData.UrlData();
        urlData.url = (String) shareParams.resource.get("url");
        urlData.des = (String) shareParams.resource.get("des");
        // A missing or non-numeric picRes leaves the field at the value UrlData gives it; the
        // remaining fields are still filled in.
        try {
            urlData.picRes = Integer.parseInt(
                    (String) shareParams.resource.get("picRes"));
        } catch (Exception ignored) {
        }
        urlData.picResPath = (String) shareParams.resource.get("picResPath");
        Map<String, String> extra = (Map<String, String>) shareParams.resource.get("extra");
        if (extra != null) {
            try {
                // Parsed the same way as the image target: anything that is not a numeric string
                // gives type 0.
                urlData.type = Integer.parseInt(extra.get("target"));
            } catch (Exception e) {
                urlData.type = 0;
            }
        } else {
            urlData.type = 0;
        }
        EventBus.publish("WEIXIN_SHARE_URL", urlData);
    }

    /**
     * Merges the resource with its nested extra, checks the Activity again, builds content by
     * type, adds the shared optional fields, attaches the Activity and a result callback, and
     * publishes on "FB_SHARE_ENTITY".
     */
    private void shareFacebook(ShareParams shareParams) {
        LogUtil.d(TAG, "shareFacebook, shareParams:" + shareParams);

        Map<String, Object> resource = shareParams.resource;
        // The type is read from the original resource, not the merged map, so a "type" key inside
        // extra cannot change which content kind is built.
        String type = (String) resource.get("type");
        Map<String, Object> mergedResource = mergeResourceForFb(resource);

        Activity activity = SDKWrapper.getInstance().getAct();
        if (activity == null || activity.isFinishing()) {
            Log.e(TAG, "shareFacebook, activity is null or finishing");
            if (mCurrentShareCallback != null) {
                mCurrentShareCallback.onShareFail("activity is null or finishing");
            }
            return;
        }

        // 根据 type 构造对应的 SDK 内容体（每种 shareType 独有字段只在此装配）
        FacebookShareData shareData;
        try {
            // "text" builds link content, "image" builds photo content and "video" builds video
            // content. Any other value, including null, fails with "unsupported type". The
            // builders throw IllegalArgumentException for missing required fields, and the catch
            // below reports that exception.
            if ("text".equals(type)) {
                shareData = buildFbLinkContent(mergedResource);
            } else if ("image".equals(type)) {
                shareData = buildFbImageContent(mergedResource);
            } else if ("video".equals(type)) {
                shareData = buildFbVideoContent(mergedResource);
            } else {
                Log.e(TAG, "shareFacebook, unsupported type:" + type);
                if (mCurrentShareCallback != null) {
                    mCurrentShareCallback.onShareFail("unsupported type:" + type);
                }
                return;
            }
            applyFbCommonFields(shareData, mergedResource);
        } catch (Exception e) {
            Log.e(TAG, "shareFacebook, create shareData error:" + e.getMessage());
            if (mCurrentShareCallback != null) {
                mCurrentShareCallback.onShareFail(e.getMessage());
            }
            return;
        }

        shareData.setActivity(activity);
        // The callback reads mCurrentShareCallback when the result arrives, not when the share
        // started, so a share() call made in the meantime receives this result.
        shareData.setShareResultCallback(new FacebookShareData.ShareResultCallback() {
            @Override
            public void onShareSuccess(FacebookShareData shareEntity) {
                LogUtil.d(TAG, "shareFacebook, onShareSuccess");
                if (mCurrentShareCallback != null) {
                    mCurrentShareCallback.onShareSucc();
                }
            }

            @Override
            public void onShareFail(FacebookShareData shareEntity, String errorCode, String errorMsg) {
                LogUtil.d(TAG, "shareFacebook, onShareFail, errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                if (mCurrentShareCallback == null) {
                    return;
                }
                // An errorCode of "1002" is reported as a cancel; every other code becomes a
                // failure whose text combines the code and the message.
                if ("1002".equals(errorCode)) {
                    mCurrentShareCallback.onShareCancel();
                } else {
                    mCurrentShareCallback.onShareFail("errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                }
            }
        });

        EventBus.publish("FB_SHARE_ENTITY", shareData);
    }

    // region Facebook share 字段装配辅助

    /**
     * 扁平合并 resource 与其二级 extra：
     *  - resource 的普通键直接放入；
     *  - extra 是 Map 时把其键值也合并进来（遇同名以 extra 为准）。
     */
    private static Map<String, Object> mergeResourceForFb(Map<String, Object> resource) {
        // Example: {"type":"image","title":"A","extra":{"title":"B","hashtag":"#x"}} gives
        // {"type":"image","title":"B","hashtag":"#x"}. The "extra" key itself is not copied, an
        // extra that is not a Map is ignored, and null keys inside extra are skipped.
        Map<String, Object> merged = new HashMap<>();
        if (resource == null) {
            return merged;
        }
        for (Map.Entry<String, Object> entry : resource.entrySet()) {
            if (!"extra".equals(entry.getKey())) {
                merged.put(entry.getKey(), entry.getValue());
            }
        }
        Object extraObj = resource.get("extra");
        if (extraObj instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) extraObj).entrySet()) {
                if (entry.getKey() != null) {
                    merged.put(entry.getKey().toString(), entry.getValue());
                }
            }
        }
        return merged;
    }

    /** 文本/链接分享：链接走 linkUrl，单张图片应走 type=image + photos。 */
    private FacebookShareData.FacebookShareMessageContent buildFbLinkContent(Map<String, Object> resource) {
        // The "content" value is the link given to the constructor, and "quote" is optional. Only
        // this content kind also looks for "linkUrl".
        String link = (String) resource.get("content");
        String quote = (String) resource.get("quote");
        FacebookShareData.FacebookShareMessageContent content =
                new FacebookShareData.FacebookShareMessageContent(link);
        if (!TextUtils.isEmpty(quote)) {
            content.setChannelData(FacebookShareData.FBShareConstants.QUOTE, quote);
        }
        setFbLinkUriIfPresent(content, resource);
        return content;
    }

    /**
     * 图片分享。
     * photos 支持两种格式（均经 resource.put("photos", value) 同一键传入）：
     *   1) 优先：已解析好的 List<Map<String,Object>>（每个元素是 photo Map，含 path/caption/userGenerated）
     *   2) 兜底：JSON 数组字符串
     */
    private FacebookShareData.FacebookShareImageContent buildFbImageContent(Map<String, Object> resource) {
        // "photos" is required and may be a List of Maps or a JSON array string. The first photo
        // must have a path or the method throws. Later photos without a path are dropped: of three
        // photos where the second has no path, one extra photo is attached.
        Object photosObj = resource.get("photos");
        List<Map<String, Object>> photos = parseListOfMaps(photosObj);
        if (photos == null || photos.isEmpty()) {
            throw new IllegalArgumentException("facebook image share, photos is required");
        }

        // 第一张为主图，其余作为附加图片
        FacebookShareData.FacebookShareImageContent first = buildSingleFbPhoto(photos.get(0));
        if (first == null) {
            throw new IllegalArgumentException("facebook image share, photos[0].path is required");
        }

        if (photos.size() > 1) {
            List<FacebookShareData.FacebookShareImageContent> others = new ArrayList<>();
            for (int i = 1; i < photos.size(); i++) {
                FacebookShareData.FacebookShareImageContent p = buildSingleFbPhoto(photos.get(i));
                if (p != null) {
                    others.add(p);
                }
            }
            if (!others.isEmpty()) {
                first.setChannelData(FacebookShareData.FBShareConstants.OTHER_PHOTOS, others);
            }
        }
        return first;
    }

    /** 将单张 photo item（Map）构造为 FacebookShareImageContent；path 为空返回 null。 */
    private static FacebookShareData.FacebookShareImageContent buildSingleFbPhoto(Map<String, Object> item) {
        // Returns null when the item is null or its path is empty, which lets the caller tell a
        // required first photo apart from optional extra photos. Caption and userGenerated are
        // added only when present.
        if (item == null) {
            return null;
        }
        String path = (String) item.get("path");
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        FacebookShareData.FacebookShareImageContent photo =
                new FacebookShareData.FacebookShareImageContent(uriForMediaPathOrUrl(path));
        String caption = (String) item.get("caption");
        if (!TextUtils.isEmpty(caption)) {
            photo.setChannelData(FacebookShareData.FBShareConstants.CAPTION, caption);
        }
        Boolean userGenerated = readBoolean(item.get("userGenerated"));
        if (userGenerated != null) {
            photo.setChannelData(FacebookShareData.FBShareConstants.USER_GENERATED, userGenerated);
        }
        return photo;
    }

    /**
     * "path" is required. Title, description and a preview image (previewPath plus optional
     * previewCaption) are added only when non-empty.
     */
    private FacebookShareData.FacebookShareVideoContent buildFbVideoContent(Map<String, Object> resource) {
        String path = (String) resource.get("path");
        if (TextUtils.isEmpty(path)) {
            throw new IllegalArgumentException("facebook video share, path is required");
        }
        FacebookShareData.FacebookShareVideoContent content =
                new FacebookShareData.FacebookShareVideoContent(uriForMediaPathOrUrl(path));

        String title = (String) resource.get("title");
        if (!TextUtils.isEmpty(title)) {
            content.setChannelData(FacebookShareData.FBShareConstants.CONTENT_TITLE, title);
        }
        String desc = (String) resource.get("description");
        if (!TextUtils.isEmpty(desc)) {
            content.setChannelData(FacebookShareData.FBShareConstants.CONTENT_DESCRIPTION, desc);
        }

        String previewPath = (String) resource.get("previewPath");
        if (!TextUtils.isEmpty(previewPath)) {
            FacebookShareData.FacebookShareImageContent preview =
                    new FacebookShareData.FacebookShareImageContent(uriForMediaPathOrUrl(previewPath));
            String previewCaption = (String) resource.get("previewCaption");
            if (!TextUtils.isEmpty(previewCaption)) {
                preview.setChannelData(FacebookShareData.FBShareConstants.CAPTION, previewCaption);
            }
            content.setChannelData(FacebookShareData.FBShareConstants.PREVIEW_PHOTO, preview);
        }
        return content;
    }

    /** 带 scheme 的（如 http(s):// 或 file://）原样作为 Uri；否则视为本地文件路径，加 file:// 前缀。 */
    private static Uri uriForMediaPathOrUrl(String pathOrUrl) {
        if (TextUtils.isEmpty(pathOrUrl)) {
            return null;
        }
        String s = pathOrUrl.trim();
        Uri uri = Uri.parse(s);
        if (uri.getScheme() != null) {
            return uri;
        }
        return Uri.fromFile(new File(s));
    }

    private static void setFbLinkUriIfPresent(FacebookShareData data, Map<String, Object> resource) {
        if (data == null || resource == null) {
            return;
        }
        String linkUrl = (String) resource.get("linkUrl");
        if (TextUtils.isEmpty(linkUrl)) {
            return;
        }
        data.setChannelData(FacebookShareData.FBShareConstants.LINK_URI, Uri.parse(linkUrl));
    }

    /**
     * Applied to every content kind after it is built. Each field is set only when non-empty, and
     * peopleIds may be a List or a JSON array string.
     */
    private void applyFbCommonFields(FacebookShareData data, Map<String, Object> resource) {
        String hashtag = (String) resource.get("hashtag");
        if (!TextUtils.isEmpty(hashtag)) {
            data.setChannelData(FacebookShareData.FBShareConstants.HASH_TAG, hashtag);
        }
        String pageId = (String) resource.get("pageId");
        if (!TextUtils.isEmpty(pageId)) {
            data.setChannelData(FacebookShareData.FBShareConstants.PAGE_ID, pageId);
        }
        String placeId = (String) resource.get("placeId");
        if (!TextUtils.isEmpty(placeId)) {
            data.setChannelData(FacebookShareData.FBShareConstants.PLACE_ID, placeId);
        }
        String ref = (String) resource.get("refValue");
        if (!TextUtils.isEmpty(ref)) {
            data.setChannelData(FacebookShareData.FBShareConstants.REF, ref);
        }

        List<String> peopleIds = parseListOfStrings(resource.get("peopleIds"));
        if (peopleIds != null && !peopleIds.isEmpty()) {
            data.setChannelData(FacebookShareData.FBShareConstants.PEOPLE_IDS, peopleIds);
        }
    }

    /**
     * Returns null for null or empty input, so the caller can skip the field. A Boolean is
     * returned as it is. Any other value uses Boolean.parseBoolean on its text: "True" gives true,
     * while "yes" or 1 give false.
     */
    private static Boolean readBoolean(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String s = value.toString();
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        return Boolean.parseBoolean(s);
    }

    /** 解析 photos 字段：List<Map> 直接强转；JSON 字符串按数组反序列化（每项转 Map）。 */
    private static List<Map<String, Object>> parseListOfMaps(Object value) {
        // A List keeps only its Map elements, which are not copied. A String is parsed as a JSON
        // array and keeps only its object elements. null, another type, a blank string or invalid
        // JSON gives null, which the image builder treats as missing photos.
        if (value == null) {
            return null;
        }
        if (value instanceof List) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Object item : (List<?>) value) {
                if (item instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> m = (Map<String, Object>) item;
                    out.add(m);
                }
            }
            return out;
        }
        if (!(value instanceof String)) {
            return null;
        }
        String json = ((String) value).trim();
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONArray arr = new JSONArray(json);
            List<Map<String, Object>> out = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) {
                    out.add(jsonObjectToMap(o));
                }
            }
            return out;
        } catch (Exception e) {
            LogUtil.d(TAG, "parseListOfMaps error: " + e.getMessage());
            return null;
        }
    }

    /** 解析 peopleIds 字段：List 元素直接转字符串；JSON 字符串按数组反序列化。 */
    private static List<String> parseListOfStrings(Object value) {
        // A List has its null elements dropped and the rest turned into text. A JSON array string
        // is parsed; there a JSON null comes back from opt as JSONObject.NULL, so it becomes the
        // text "null". Any other input gives null.
        if (value == null) {
            return null;
        }
        if (value instanceof List) {
            List<String> out = new ArrayList<>();
            for (Object item : (List<?>) value) {
                if (item != null) {
                    out.add(item.toString());
                }
            }
            return out;
        }
        if (!(value instanceof String)) {
            return null;
        }
        String json = ((String) value).trim();
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONArray arr = new JSONArray(json);
            List<String> out = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                Object item = arr.opt(i);
                if (item != null) {
                    out.add(item.toString());
                }
            }
            return out;
        } catch (Exception e) {
            LogUtil.d(TAG, "parseListOfStrings error: " + e.getMessage());
            return null;
        }
    }

    /**
     * Keeps scalar values as they are and turns nested objects or arrays into JSON text. For
     * example, {"path":"/a.png","userGenerated":true,"meta":{"k":1}} gives path "/a.png",
     * userGenerated Boolean true and meta "{\"k\":1}". JSON nulls are skipped.
     */
    private static Map<String, Object> jsonObjectToMap(JSONObject json) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (json == null) {
            return map;
        }
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            Object value = json.opt(key);
            if (value == null || value == JSONObject.NULL) {
                continue;
            }
            if (value instanceof JSONObject || value instanceof JSONArray) {
                map.put(key, value.toString());
            } else {
                map.put(key, value);
            }
        }
        return map;
    }
    // endregion

    @Override
    public void iswInstalled(BaseCallback baseCallback) {
        // Sent as the "isWxInstalled" action; IswInstalledCallbackImpl turns the reply into the
        // caller's callback.
        JSONObject jo = new JSONObject();
        try {
            jo.put("action", "isWxInstalled");
            SDKAPI.getIns().thirdExtend(jo.toString(), new IswInstalledCallbackImpl(baseCallback));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void getFBFriendList(final BaseCallback baseCallback) {
        SDKAPI.getIns().getFBFriendList(new SDKCallBack.Extend() {
            @Override
            public void callback(int code, String msg) {
                // Code 0 is reported as success with the raw message; any other code is passed to
                // onFail unchanged.
                if (code == 0) {
                    baseCallback.onSucc(code, msg);
                } else {
                    baseCallback.onFail(code, msg);
                }
            }
        });
    }

    @Override
    public void fetchAiHelpUnreadMsgCount() {
        AiHelpApi.getInstance().fetchUnreadMessageCount();
    }

    @Override
    public void showAiHelp(ShowAiHelpParams showAiHelpParams) {
        // Only the entrance id and welcome message are forwarded; showAiHelpParams must be
        // non-null.
        HelpShowParam helpShowParam = HelpShowParam.newBuilder()
                .withEntranceId(showAiHelpParams.entranceId)
                .withWelcomeMsg(showAiHelpParams.welcomeMsg)
                .build();
        AiHelpApi.getInstance().show(helpShowParam);
    }

    @Override
    public void registerAiHelpAsyncEventListener(String eventType, final RegisterAiHelpAsyncEventListener registerAiHelpAsyncEventListener) {
        // eventType must exactly match a HelpEventType constant name; otherwise valueOf throws
        // IllegalArgumentException, which reaches the caller.
        AiHelpApi.getInstance().registerAsyncEventListener(HelpEventType.valueOf(eventType), new HelpAsyncEventListener() {
            @Override
            public void onAsyncEventReceived(String eventSource, HelpAcknowledgment acknowledgment) {
                registerAiHelpAsyncEventListener.onEvent(eventSource, acknowledgment);
            }
        });
    }

    @Override
    public void setLoginUserInfo(AiHelpLoginParams aihelpLoginParams) {
        // Copies each field one to one into the AiHelp user config; aihelpLoginParams must be
        // non-null.
        AiHelpApi.getInstance().setLoginUserInfo(
                new HelpUserConfig.Builder()
                        .withUserId(aihelpLoginParams.userId)
                        .withUserName(aihelpLoginParams.userName)
                        .withCustomData(aihelpLoginParams.customData)
                        .withUserTags(aihelpLoginParams.tag)
                        .withServerId(aihelpLoginParams.serverId)
                        .withIsEnterpriseAuth(aihelpLoginParams.isEnterpriseAuth)
                        .build());
    }

    @Override
    public void logoutAIHelp() {
        AiHelpApi.getInstance().logout();
    }

    @Override
    public void updateServerUrl(String url) {
        // Replaces the SDK's server with a single URL, while updateServerUrlList() takes a list.
        SDKAPI.getIns().updateServer(url);
    }


    /**
     * 获取服务器请求时间戳
     * 每次都是服务器重新请求时间，会有所延时
     */
    @Override
    public void getServerTime(final BaseCallback baseCallback) {
        // A null callback is allowed: the reply is then dropped. Code 0 goes to onSucc with the
        // message, and anything else goes to onFail.
        SDKAPI.getIns().getServerTime(
                new SDKCallBack.Base1() {
                    @Override
                    public void callback(int code, String msg) {
                        if (baseCallback == null) {
                            return;
                        }
                        if (code == 0) {
                            baseCallback.onSucc(code, msg);
                        } else {
                            baseCallback.onFail(code, msg);
                        }
                    }
                });
    }

    @Override
    public void updateServerUrlList(String[] serverURLs) {
        // The caller's array is passed as an Arrays.asList view backed by that array, not as a new
        // list.
        SDKAPI.getIns().updateServer(Arrays.asList(serverURLs));
    }

    @Override
    public void setHttpDnsIps(String[] ipArr) {
        SDKAPI.setHttpDnsIps(ipArr);
    }

    @Override
    public void setFirebaseCrashCustomKey(String key, String value) {
        // Sent through thirdExtend as the "setFirebaseCrashCustomKey" action with "key" and
        // "value" fields. The reply is ignored.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "setFirebaseCrashCustomKey");
            jsonObject.put("key", key);
            jsonObject.put("value", value);
            SDKAPI.getIns().thirdExtend(jsonObject.toString(), new SDKCallBack.Extend() {
                @Override
                public void callback(int code, String msg) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reportFirebaseCrashException(String name, String reason, String stack) {
        // Field mapping: name goes to "name", reason to "message" and stack to "stackTrace". The
        // reply is ignored.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "reportFirebaseCrashException");
            jsonObject.put("name", name);
            jsonObject.put("message", reason);
            jsonObject.put("stackTrace", stack);
            SDKAPI.getIns().thirdExtend(jsonObject.toString(), new SDKCallBack.Extend() {
                @Override
                public void callback(int code, String msg) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void reportFirebaseCrashLog(String logStr) {
        // The log text is sent under "message"; nothing is reported back to the caller.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "reportFirebaseCrashLog");
            jsonObject.put("message", logStr);
            SDKAPI.getIns().thirdExtend(jsonObject.toString(), new SDKCallBack.Extend() {
                @Override
                public void callback(int code, String msg) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setFirebaseCrashUserIdentifier(String userId) {
        // The user id is sent under "identifier"; the reply is ignored.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "setFirebaseCrashUserIdentifier");
            jsonObject.put("identifier", userId);
            SDKAPI.getIns().thirdExtend(jsonObject.toString(), new SDKCallBack.Extend() {
                @Override
                public void callback(int code, String msg) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setAutoLogoutResultListener(LogoutCallback logoutResultListener) {
        // Only stores the listener; this class does not invoke it.
        mInitAutoLogoutCallback = logoutResultListener;
    }

    @Override
    public void showCollectThirdInfo() {
        SDKAPI.getIns().showCollectedThirdInfo();
    }


    @Override
    public void showCollectUserInfo() {
        SDKAPI.getIns().showCollectedUserInfo();
    }

    @Override
    public void sendCode(String argsJson, SendCodeCallback callback) {
        // Only the "emailCode" loginType is handled. Any other value takes the default branch,
        // which does nothing, and invalid JSON is only printed.
        SDKLog.d("sendCode, sendInfo:" + argsJson);
        try {
            JSONObject jsonObject = new JSONObject(argsJson);
            String channelType = jsonObject.optString("loginType", "");
            String codeType = jsonObject.optString("verifyCodeType", "");
            switch (channelType) {
                case "emailCode":
                    sendEmailCode(jsonObject.optString("emailNumber"), codeType, callback);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendEmailCode(String emailNumber, String codeType, final SendCodeCallback callback) {
        // 将上层的验证码类型映射为 SDK 的邮箱验证码类型
        int type = -1;
        // Maps the caller's codes to the SDK's email code types: "0" to 1, "1" to 2, "2" to 3 and
        // "3" to 4. For example, "2" is sent as 3, and any other string is sent as -1. codeType is
        // never null here because optString returns "" for a missing key.
        switch (codeType) {
            case "0":
                type = 1;
                break;
            case "1":
                type = 2;
                break;
            case "2":
                type = 3;
                break;
            case "3":
                type = 4;
                break;
        }

        SDKAPI.getIns().requestEmailVerifyCode(emailNumber, type, new SDKCallBack<JSONObject>() {
            @Override
            public void call(int code, JSONObject data, String errorMsg) {
                if (code == 0) {
                    // On success the SDK's JSON data is returned as text; on failure the SDK's
                    // code and message are passed through.
                    callback.onSucc(code, data.toString());
                } else {
                    callback.onFail(code, errorMsg);
                }
            }
        });
    }

    @Override
    public void updatePassword(String argsJson, UpdateEmailPwdCallback callback) {
        Log.d(TAG, "updatePassword, start");
        try {
            JSONObject jsonObject = new JSONObject(argsJson);
            String channelType = jsonObject.optString("loginType", "");
            switch (channelType) {
                case "emailPwd":
                    updateEmailPwd(callback, jsonObject);
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static void updateEmailPwd(final UpdateEmailPwdCallback callback, JSONObject jsonObject) {
        // The verification code is read from "resetCode", not from "emailCode" as the login and
        // bind paths do.
        String emailNumber = jsonObject.optString("emailNumber", "");
        String emailCode = jsonObject.optString("resetCode");
        String password = jsonObject.optString("password");
        SDKAPI.getIns().changePwdByEmailCode(emailNumber, emailCode, password, new SDKCallBack<JSONObject>() {
            @Override
            public void call(int code, JSONObject data, String errorMsg) {
                if (code == 0) {
                    callback.onSucc(0, data.toString());
                } else {
                    callback.onFail(code, errorMsg);
                }
            }
        });
    }

    @Override
    public void setServerLang(String language) throws Exception {
        // The input is uppercased with Locale.ROOT so the result does not depend on the device
        // locale; for example, "en" is looked up as "EN". "ru_RU" becomes "RU_RU" and is then
        // shortened to "RU". A name with no matching ServerLangEnum constant makes valueOf throw
        // IllegalArgumentException, which the method passes on to the caller.
        String uppercaseLanguage = language.toUpperCase(Locale.ROOT);
        if (uppercaseLanguage.equals("RU_RU")) {
            uppercaseLanguage = "RU";
        }

        ServerLangEnum serverLanEnum = ServerLangEnum.valueOf(uppercaseLanguage);
        LogUtil.d(TAG, "setServerLang, input:" + language + ", enum:" + serverLanEnum);

        SDKAPI.getIns().setServerLanguage(serverLanEnum);
    }

    @Override
    public void unBindChannelAccount(String argsJson, BaseCallback baseCallback) {
        LogUtil.d(TAG, "unBindChannelAccount, start");
        try {
            JSONObject jsonObject = new JSONObject(argsJson);
            String channelType = jsonObject.optString("loginType");
            switch (channelType) {
                // Email unbinding takes its email, code, userId and token from the same JSON.
                case "emailCode":
                    unBindByEmailCode(jsonObject, baseCallback);
                    break;
                default:
                    String channelToken = argsJson;
                    String userId = jsonObject.optString("userId");
                    unBindChannelAccount(channelType, channelToken, userId, baseCallback);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 逻辑：
     * channelToken不为空时，直接去缓存数据中找数据
     * channelToken不为空，但是缓存没有，则使用channelType从缓存找
     * channelToken缓存为空 且 channelType缓存也为空，则拉起三方授权获取
     */
    public void unBindChannelAccount(final String channelType,
                                     String channelToken, final String userId,
                                     final BaseCallback baseCallback) {
        // Each cache hit is consumed, just as in bindChannelAccount. On a fresh authorisation,
        // code 5 is reported as -10 and any other failure as -1, both through onFail.
        SnsInfo snsInfo = TextUtils.isEmpty(channelToken) ?
                null : takeCachedSnsInfo(channelToken);
        if (snsInfo == null) {
            snsInfo = takeCachedSnsInfo(channelType);
        }
        if (snsInfo == null) {
            //拉起三方手机厂商的授权界面来获取SnsInfo
            SDKAPI.getIns().getSnsInfo(channelType, new SDKCallBack<SnsInfo>() {
                @Override
                public void call(int code, SnsInfo snsInfo, String msg) {
                    if (code == 0 && snsInfo != null) {
                        realUnBindChannelAccount(snsInfo, userId, baseCallback);
                    } else if (code == 5) {
                        //用户取消了授权
                        baseCallback.onFail(-10, msg);
                    } else {
                        //其它错误
                        baseCallback.onFail(-1, msg);
                    }
                }
            });
        } else {
            realUnBindChannelAccount(snsInfo, userId, baseCallback);
        }
    }

    /**
     * Unbinds from the userId the caller passed, unlike realBindChannelAccount, which uses the
     * SDKWrapper uid. The SDK code and message are forwarded unchanged.
     */
    private void realUnBindChannelAccount(SnsInfo snsInfo, String userId, final BaseCallback baseCallback) {
        //解除渠道账号与玩家账号的绑定
        SDKAPI.getIns().unbindBySnsId(snsInfo, userId, new SDKCallBack.Base1() {
            @Override
            public void callback(int code, String msg) {
                Log.d(TAG, "");
                if (code == 0) {
                    baseCallback.onSucc(0, msg);
                } else {
                    baseCallback.onFail(code, msg);
                }
            }
        });
    }

    private void unBindByEmailCode(JSONObject argsJson, final BaseCallback baseCallback) {
        String emailAccount = argsJson.optString("emailNumber");
        String emailCode = argsJson.optString("emailCode");
        String userId = argsJson.optString("userId");
        String token = argsJson.optString("token");

        // A userId that is empty, "0" or any casing of "null" is replaced with the logged-in uid;
        // for example, {"userId":"0"} unbinds the current account. A token that is empty or "null"
        // is likewise replaced with the current session token.
        if (TextUtils.isEmpty(userId) || userId.equals("0") || userId.equalsIgnoreCase("null")) {
            userId = SDKWrapper.getInstance().getUid();
        }
        if (TextUtils.isEmpty(token) || token.equalsIgnoreCase("null")) {
            token = SDKWrapper.getInstance().getToken();
        }
        SDKAPI.getIns().unbindByEmailVerifyCode(emailAccount, emailCode, userId, token, new SDKCallBack<JSONObject>() {
            @Override
            public void call(int code, JSONObject data, String errorMsg) {
                if (code == 0) {
                    baseCallback.onSucc(0, data.toString());
                } else {
                    baseCallback.onFail(code, errorMsg);
                }
            }
        });
    }

    @Override
    public void getGoogleCountryCode(final GetCountryCodeCallback getCountryCodeCallback) {
        LogUtil.d(TAG, "getGoogleCountryCode, getCountryCodeCallback:" + getCountryCodeCallback);
        JSONObject jsonObject = new JSONObject();
        try {
            // Sent as the "ACTION_GET_APP_STORE_COUNTRY" action. The raw reply message is passed
            // to onSucc when the code is 0 and to onFail otherwise. Errors while building the
            // command are only logged.
            jsonObject.put("action", "ACTION_GET_APP_STORE_COUNTRY");
            SDKAPI.getIns().thirdExtend(jsonObject.toString(), new SDKCallBack.Extend() {
                @Override
                public void callback(int code, String msg) {
                    LogUtil.d(TAG, "getGoogleCountryCode, callback:" + code + ", msg:" + msg);
                    if (code == 0) {
                        getCountryCodeCallback.onSucc(0, msg);
                    } else {
                        getCountryCodeCallback.onFail(code, msg);
                    }
                }
            });
        } catch (Exception e) {
            SDKLog.e(e.getMessage());
        }
    }

    @Override
    public void getGoogleAge(String argsJson, final GetGoogleAgeCallback getGoogleAgeCallback) {
        LogUtil.d(TAG, "getGoogleAge, getGoogleAgeCallback:" + getGoogleAgeCallback);
        try {
            JSONObject jsonObject = new JSONObject(argsJson);
            // optInt gives 0 when "testMode" is missing, so "test_mode":0 is still added. A value
            // from 0 to 10 is copied; 11 or -1 is not. The caller's JSON is forwarded with
            // "testMode" kept, and any caller "action" is overwritten.
            int testMode = jsonObject.optInt("testMode");
            jsonObject.put("action", "action_get_google_age");
            if (testMode <= 10 && testMode >= 0) {
                jsonObject.put("test_mode", testMode);
            }
            SDKAPI.getIns().thirdExtend(jsonObject.toString(), new SDKCallBack.Extend() {
                @Override
                public void callback(int code, String msg) {
                    LogUtil.d(TAG, "getGoogleAge, callback:" + code + ", msg:" + msg);
                    if (code == 0) {
                        getGoogleAgeCallback.onSucc(0, msg);
                    } else {
                        getGoogleAgeCallback.onFail(code, msg);
                    }
                }
            });
        } catch (Exception e) {
            SDKLog.e(e.getMessage());
        }
    }

    @Override
    public void thirdExtend(String argsJson, final BaseCallback baseCallback) {
        LogUtil.d(TAG, "thirdExtend, cmdStr:" + argsJson);
        try {
            // Passes the caller's JSON through unchanged. A null callback is allowed and simply
            // drops the reply. A synchronous exception is reported as onFail(1, message), where
            // String.valueOf gives "null" when the exception has no message.
            SDKAPI.getIns().thirdExtend(argsJson, new SDKCallBack.Extend() {
                @Override
                public void callback(int code, String msg) {
                    LogUtil.d(TAG, "thirdExtend, callback, code:" + code + ", msg:" + msg);
                    if (baseCallback == null) {
                        return;
                    }
                    if (code == 0) {
                        baseCallback.onSucc(code, msg);
                    } else {
                        baseCallback.onFail(code, msg);
                    }
                }
            });
        } catch (Exception e) {
            LogUtil.d(TAG, "thirdExtend, e:" + e.getMessage());
            if (baseCallback != null) {
                baseCallback.onFail(1, String.valueOf(e.getMessage()));
            }
        }
    }

}
