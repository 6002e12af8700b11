/*
 * Builds each account request from an endpoint path added to SDKWrapper's server address and a
 * Bundle of string parameters. It hands back an rx Observable for the caller to subscribe to. The
 * login methods put the caller's extras first and then their own keys, so their keys win on a
 * clash. hideLoading is passed inverted to getJsonTransformer; the methods without that parameter
 * pass false, so the transformer gets true.
 */
package com.alritra.gamesdk.login.network;

import android.content.Context;
import android.os.Bundle;

import com.alritra.gamesdk.android.TyTransformer;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.data.ApiHelper;
import com.alritra.gamesdk.login.model.SnsInfo;
import com.alritra.gamesdk.util.AlriTraUtil;

import org.json.JSONObject;

import java.util.Map;

import rx.Observable;

/**
 * The account requests to the game SDK server: GETs with the common parameters (a form POST where a
 * password goes along), answered on the main thread as the server's JSON ({"result":{"code":0,...}}).
 */
public class LoginNetMsgCenter {
    /**
     * These paths are relative: request and post put getServer() in front of them by plain string
     * concatenation, with no separator added, so the server address has to end with "/".
     */
    public static final String GUEST_LOGIN = "open/v3/user/guestLogin";
    public static final String TOKEN_LOGIN = "open/v3/user/tokenLogin";
    public static final String PWD_LOGIN = "open/v3/user/pwdLogin";
    public static final String EMAIL_CODE_LOGIN = "open/v3/user/emailCodeLogin";
    public static final String EMAIL_PWD_LOGIN = "open/v3/user/emailPwdLogin";
    public static final String EMAIL_CODE = "open/v3/user/emailCode";
    public static final String EMAIL_RESET_PWD = "open/v3/user/emailResetPwd";
    public static final String SNS_CHECK = "open/v3/user/snsCheck";
    public static final String SNS_BIND = "open/v3/user/snsBind";
    public static final String SNS_UNBIND = "open/v3/user/snsUnbind";
    public static final String EMAIL_CHECK = "open/v3/user/emailCheck";
    public static final String EMAIL_BIND = "open/v3/user/emailBind";
    public static final String EMAIL_UNBIND = "open/v3/user/emailUnbind";
    private static final LoginNetMsgCenter sIns = new LoginNetMsgCenter();

    public static LoginNetMsgCenter getInstance() {
        return sIns;
    }

    /**
     * The guest of this device: localGuests is the JSON {uid: pwd} of the guests saved here,
     * deviceId the device's uuid, mac its DES-coded MAC; params go along as they are.
     */
    public Observable<JSONObject> loginHwGuest(Context context, String localGuests, String createUser, String deviceId,
                                               String mac, Map<String, String> params, boolean hideLoading) {
        // Sent as a POST because the guests JSON carries each saved guest's password. createUser,
        // deviceId and mac go exactly as given.
        return post(GUEST_LOGIN, bundle(params, "guests", localGuests, "createUser", createUser, "deviceId", deviceId, "mac", mac), hideLoading);
    }

    public Observable<JSONObject> loginByToken(String token, Map<String, String> params, boolean hideLoading) {
        return request(TOKEN_LOGIN, bundle(params, "token", token), hideLoading);
    }

    public Observable<JSONObject> loginByPwd(String uid, String pwd, Map<String, String> params) {
        return post(PWD_LOGIN, bundle(params, "uid", uid, "pwd", pwd), false);
    }

    public Observable<JSONObject> loginByEmailCode(String email, String code, Map<String, String> params) {
        return request(EMAIL_CODE_LOGIN, bundle(params, "email", email, "code", code), false);
    }

    public Observable<JSONObject> loginByEmailPwd(String email, String pwd, Map<String, String> params) {
        return post(EMAIL_PWD_LOGIN, bundle(params, "email", email, "pwd", pwd), false);
    }

    /** type: 1 login, 2 bind, 3 unbind, 4 password reset. */
    public Observable<JSONObject> requestEmailCode(String email, int type) {
        // Sends no caller extras. The type goes as its decimal string; for example, a bind code
        // request sends type "2".
        return request(EMAIL_CODE, bundle(null, "email", email, "type", String.valueOf(type)), false);
    }

    public Observable<JSONObject> changePwdByEmailCode(String email, String code, String pwd) {
        return post(EMAIL_RESET_PWD, bundle(null, "email", email, "code", code, "pwd", pwd), false);
    }

    public Observable<JSONObject> checkSns(SnsInfo sns) {
        // Passes "" as the uid, so userId is sent as an empty value rather than left out.
        return request(SNS_CHECK, sns(sns, ""), false);
    }

    public Observable<JSONObject> bindSns(SnsInfo sns, String uid) {
        return request(SNS_BIND, sns(sns, uid), false);
    }

    public Observable<JSONObject> unbindSns(SnsInfo sns, String uid) {
        return request(SNS_UNBIND, sns(sns, uid), false);
    }

    public Observable<JSONObject> checkEmail(String uid, String token) {
        return request(EMAIL_CHECK, bundle(null, "userId", uid, "token", token), false);
    }

    public Observable<JSONObject> bindEmail(String email, String code, String uid, String token) {
        return request(EMAIL_BIND, bundle(null, "email", email, "code", code, "userId", uid, "token", token), false);
    }

    public Observable<JSONObject> unbindEmail(String email, String code, String uid, String token) {
        return request(EMAIL_UNBIND, bundle(null, "email", email, "code", code, "userId", uid, "token", token), false);
    }

    /** A channel account: its id DES-coded as processSnsId sends it. */
    private static Bundle sns(SnsInfo sns, String uid) {
        // Only snsName is DES-coded; snsToken and channelType go as they are. SnsInfo.extras is
        // not sent.
        return bundle(null, "snsId", AlriTraUtil.desEncodeString(sns.snsName), "snsToken", sns.snsToken,
                "channelType", sns.channelType, "userId", uid);
    }

    /**
     * Puts params in first and then the key-value pairs. Bundle.putString replaces an existing
     * key, so for example extras {"token":"a"} with the pair "token","b" sends "b". A null value
     * is stored as null.
     */
    private static Bundle bundle(Map<String, String> params, String... keyValues) {
        Bundle b = new Bundle();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                b.putString(e.getKey(), e.getValue());
            }
        }
        // Reads keyValues two at a time as key then value, so the count has to be even; an odd
        // count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            b.putString(keyValues[i], keyValues[i + 1]);
        }
        return b;
    }

    private static Observable<JSONObject> request(String path, Bundle params, boolean hideLoading) {
        return ApiHelper.getInstance().get(SDKWrapper.getInstance().getServer() + path, params, true, null)
                .compose(TyTransformer.<JSONObject>getJsonTransformer(!hideLoading));
    }

    /** A request that carries a password: its values go in the body, out of the URL that logs record. */
    private static Observable<JSONObject> post(String path, Bundle params, boolean hideLoading) {
        return ApiHelper.getInstance().post(SDKWrapper.getInstance().getServer() + path, params, true, null)
                .compose(TyTransformer.<JSONObject>getJsonTransformer(!hideLoading));
    }
}
