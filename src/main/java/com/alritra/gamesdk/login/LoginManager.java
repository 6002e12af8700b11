package com.alritra.gamesdk.login;

import android.content.Context;
import android.text.TextUtils;

import com.alritra.gamecenter.android.thirdSDK.SDKLogout;
import com.alritra.gamecenter.android.thirdSDK.manager.LogoutSDKs;
import com.alritra.gamesdk.api.LightModeHelper;
import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.api.SDKCallBacks;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.event.EventBus;
import com.alritra.gamesdk.event.data.LoginEventData;
import com.alritra.gamesdk.log.gasdk.GASDKMnanger;
import com.alritra.gamesdk.login.model.LoginResult;
import com.alritra.gamesdk.login.model.data.LoginInfo;
import com.alritra.gamesdk.login.network.LoginNetMsgCenter;
import com.alritra.gamesdk.util.SDKLog;

import org.json.JSONObject;

import java.util.function.IntUnaryOperator;

import rx.Observable;

/**
 * The SDK's login state and the end of every login: a success saves the account, sets the
 * session, publishes LOGIN_SUCCESS_DATA and tells the login's callback and every login listener;
 * a failure tells the login's callback the SDK code of the server's code (ErrorCodeHandler; a code
 * it does not map stays the server's).
 */
public class LoginManager {
    /** The server's answer to a request whose token it no longer accepts: the SDK logs out. */
    public static final int SESSION_INVALID = 118776;
    private static final LoginManager sIns = new LoginManager();
    private String lastLoginType = "";

    public static LoginManager getInstance() {
        return sIns;
    }

    /** The channel type of the latest login, e.g. "tyGuest" or "hwGoogle"; "" before any. */
    public String getLastLoginType() {
        return lastLoginType;
    }

    public void loginByToken(Context context, String token, LoginEventData.Login login, boolean hideLoading) {
        login(LoginNetMsgCenter.getInstance().loginByToken(token, login.extras, hideLoading), null, login);
    }

    public void loginByPwd(String uid, String pwd, LoginEventData.Login login) {
        login(LoginNetMsgCenter.getInstance().loginByPwd(uid, pwd, login.extras), null, login);
    }

    public void loginByEmailCode(String email, String code, LoginEventData.Login login) {
        login(LoginNetMsgCenter.getInstance().loginByEmailCode(email, code, login.extras),
                ErrorCodeHandler::convertEmailCodeLoginResultCode, login);
    }

    public void loginByEmailPwd(String email, String pwd, LoginEventData.Login login) {
        login(LoginNetMsgCenter.getInstance().loginByEmailPwd(email, pwd, login.extras),
                ErrorCodeHandler::convertEmailPwdLoginResultCode, login);
    }

    private void login(Observable<JSONObject> request, final IntUnaryOperator converter, final LoginEventData.Login login) {
        request.subscribe(json -> parseLoginResult(login.context, json.toString(), converter, login),
                e -> loginFailed(errorCode(e), e.getMessage(), login));
    }

    /**
     * A login answer: converter maps a failure's server code (null: the login codes of
     * ErrorCodeHandler.convertLoginServerResultCode).
     */
    public void parseLoginResult(Context context, String loginJson, IntUnaryOperator converter, LoginEventData.Login login) {
        LoginResult result;
        try {
            result = new LoginResult().parse(new JSONObject(loginJson));
        } catch (Exception e) {
            loginFailed(-1, "bad login answer: " + e.getMessage(), login);
            return;
        }
        if (result.getCode() != 0 || result.loginInfo == null) {
            loginFailed(sdkCode(converter != null ? converter : ErrorCodeHandler::convertLoginServerResultCode,
                    result.getCode()), result.getInfo(), login);
            return;
        }
        LoginInfo info = result.loginInfo;
        String type = channelType(login);
        lastLoginType = type.isEmpty() ? LightModeHelper.getInstance().getTyUidSource(info.userId) : type;
        SDKWrapper.getInstance().setUid(info.userId);
        SDKWrapper.getInstance().setToken(info.token);
        SDKWrapper.getInstance().setLoginInfo(info);
        LocalDataManager.getIns().saveLoginInfo(result);
        GASDKMnanger.getInstance().setUserId(info.userId);
        EventBus.publish("LOGIN_SUCCESS_DATA", info);
        if (login.callback != null) {
            login.callback.callback(0, loginJson);
        }
        for (SDKCallBack.Login listener : SDKCallBacks.getIns().getLoginListeners()) {
            listener.callback(0, loginJson);
        }
    }

    /** A channel account request (SDKDirectlyLogin) hears the failure instead of a callback. */
    public void loginFailed(int code, String msg, LoginEventData.Login login) {
        SDKLog.e("login failed, code:" + code + ", msg:" + msg);
        if (login instanceof LoginEventData.SDKDirectlyLogin) {
            ((LoginEventData.SDKDirectlyLogin) login).onGetSnsIdFail(code, msg);
        } else if (login != null && login.callback != null) {
            login.callback.callback(code, msg);
        }
    }

    /** The player's logout. */
    public void logout() {
        endSession(true);
    }

    /** Signs out of the channels, forgets the session and every saved token, then tells the logout listener. */
    private void endSession(final boolean byUser) {
        for (SDKLogout sdk : LogoutSDKs.get().all()) {
            sdk.logout();
        }
        SDKWrapper.getInstance().setUid(null);
        SDKWrapper.getInstance().setToken(null);
        SDKWrapper.getInstance().setLoginInfo(null);
        LocalDataManager.getIns().logout(code -> {
            SDKCallBack.Logout listener = SDKCallBacks.getIns().getLogoutCallBack();
            if (listener != null) {
                listener.onLogout(code, code == 0 ? "logout succ" : "logout failed", byUser);
            }
        });
    }

    /**
     * An account request of the logged-in player (uid): data is the answer's result on code 0.
     * When the server no longer accepts the session's token, the SDK logs out by itself.
     */
    public void account(Observable<JSONObject> request, final String uid, final IntUnaryOperator converter,
                        final SDKCallBack<JSONObject> callback) {
        request.subscribe(json -> {
            JSONObject result = json.optJSONObject("result");
            int code = result == null ? -1 : result.optInt("code", -1);
            if (code == 0) {
                callback.call(0, result, "");
                return;
            }
            callback.call(sdkCode(converter, code), null, result == null ? "" : result.optString("info"));
            if (code == SESSION_INVALID && !TextUtils.isEmpty(uid) && uid.equals(SDKWrapper.getInstance().getUid())) {
                endSession(false);
            }
        }, e -> callback.call(errorCode(e), null, e.getMessage()));
    }

    /** A channel account request: (0, the answer's JSON) or the SDK code of the server's code. */
    public void sns(Observable<JSONObject> request, final IntUnaryOperator converter, final SDKCallBack.Base1 callback) {
        request.subscribe(json -> {
            JSONObject result = json.optJSONObject("result");
            int code = result == null ? -1 : result.optInt("code", -1);
            callback.callback(code == 0 ? 0 : sdkCode(converter, code), code == 0 ? json.toString() : result == null ? "" : result.optString("info"));
        }, e -> callback.callback(errorCode(e), e.getMessage()));
    }

    /** The SDK code of a server code: the converter's, else (unmapped, or no converter) the server's own. */
    public static int sdkCode(IntUnaryOperator converter, int serverCode) {
        int mapped = converter == null ? ErrorCodeHandler.UNKNOWN_CODE : converter.applyAsInt(serverCode);
        return mapped == ErrorCodeHandler.UNKNOWN_CODE ? serverCode : mapped;
    }

    /** A failed request: 6 for the network, else -1. */
    public static int errorCode(Throwable e) {
        return SDKWrapper.getInstance().handledNetworkError(e) ? 6 : -1;
    }

    /** The login's channel: the one a channel set in its extras, else the login's; "" for a token login. */
    private static String channelType(LoginEventData.Login login) {
        String type = login.extras == null ? null : login.extras.get("sdk_c_login_channel_type");
        if (TextUtils.isEmpty(type)) {
            type = login.sdkName;
        }
        return type == null ? "" : type;
    }
}
