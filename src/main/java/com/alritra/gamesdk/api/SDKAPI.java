package com.alritra.gamesdk.api;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.alritra.gamecenter.android.thirdSDK.SDKExtend;
import com.alritra.gamecenter.android.thirdSDK.SDKLogin;
import com.alritra.gamecenter.android.thirdSDK.SDKLogout;
import com.alritra.gamecenter.android.thirdSDK.SDKPay;
import com.alritra.gamecenter.android.thirdSDK.manager.ExtendSDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.LoginSDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.LogoutSDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.PaySDKs;
import com.alritra.gamesdk.android.SDKSnsLogin;
import com.alritra.gamesdk.data.DataManager;
import com.alritra.gamesdk.data.ServerFallbackManager;
import com.alritra.gamesdk.event.data.LoginEventData;
import com.alritra.gamesdk.event.data.PayEventData;
import com.alritra.gamesdk.log.gasdk.GASDKMnanger;
import com.alritra.gamesdk.log.gasdk.SDKParamsBuilder;
import com.alritra.gamesdk.login.ErrorCodeHandler;
import com.alritra.gamesdk.login.LocalDataManager;
import com.alritra.gamesdk.login.LoginManager;
import com.alritra.gamesdk.login.model.SnsInfo;
import com.alritra.gamesdk.login.network.LoginNetMsgCenter;
import com.alritra.gamesdk.model.InitParam;
import com.alritra.gamesdk.model.ServerLangEnum;
import com.alritra.gamesdk.pay.LocalDeliverListener;
import com.alritra.gamesdk.pay.LocalDeliverManager;
import com.alritra.gamesdk.pay.OutsideRwdListener;
import com.alritra.gamesdk.pay.OutsideRwdManager;
import com.alritra.gamesdk.pay.model.PayType;
import com.alritra.gamesdk.pay.model.ProductInfo;
import com.alritra.gamesdk.pay.network.PayNetMsgCenter;
import com.alritra.gamesdk.util.SDKLog;
import com.alritra.gamesdk.util.ServerTimeManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The game SDK's entry points. Logins go through LoginManager and the channels of LoginSDKs;
 * pays through the pay server (PayNetMsgCenter) and the channels of PaySDKs; AppsFlyer,
 * Firebase, Facebook friends and commands through the channels of ExtendSDKs. A call whose
 * channel is not in the build answers -1 and "... is not available".
 */
public class SDKAPI {
    private static final SDKAPI sIns = new SDKAPI();
    /** How long thirdExtend waits for a channel to answer a command. */
    static final long EXTEND_TIMEOUT_MS = 10000;

    public static SDKAPI getIns() {
        return sIns;
    }

    /** True for the international build (setting isNational = "false"). */
    public boolean isOverSea() {
        return "false".equalsIgnoreCase(SDKWrapper.getInstance().getStringData("isNational"));
    }

    /**
     * Sets the SDK up in this order: session state and server, analytics, the account store,
     * the DNS lookups of the fallback servers, then the pay requests on the server.
     */
    public void init(InitParam param) {
        SDKWrapper.getInstance().init(param);
        GASDKMnanger.getInstance().init();
        DataManager.getInstance().init(SDKWrapper.getInstance().getContext());
        LocalDataManager.getIns().init();
        ServerFallbackManager.getInstance().preDnsHostNames(param.getServerList());
        PayNetMsgCenter.getIns().refreshApi();
    }

    public void getDeviceId(SDKCallBack.DeviceInfo callback) {
        SDKWrapper.getInstance().getDeviceId(callback);
    }

    public void setLocalDeliverListener(LocalDeliverListener listener) {
        LocalDeliverManager.getIns().setListener(listener);
    }

    public void setOutSideRwdlistener(OutsideRwdListener listener) {
        OutsideRwdManager.getIns().setOutsideRwdListener(listener);
    }

    public void updateServer(String url) {
        SDKWrapper.getInstance().setServer(url);
        PayNetMsgCenter.getIns().refreshApi();
    }

    /** The first server is used; on a failed connection the others are tried in order. */
    public void updateServer(List<String> urls) {
        if (urls != null && !urls.isEmpty()) {
            SDKWrapper.getInstance().setServer(urls.get(0));
            PayNetMsgCenter.getIns().refreshApi();
        }
        ServerFallbackManager.getInstance().preDnsHostNames(urls == null ? Collections.emptyList() : urls);
    }

    public static void setHttpDnsIps(String[] ips) {
        SDKWrapper.getInstance().setHttpDnsIps(ips);
    }

    public void getServerTime(SDKCallBack.Base1 callback) {
        ServerTimeManager.getInstance().getServerTime(callback);
    }

    public void setServerLanguage(ServerLangEnum lang) {
        SDKWrapper.getInstance().setServerLang(lang.getCode());
    }

    private static String unavailable(String what) {
        SDKLog.e(what + " is not available in this build");
        return what + " is not available";
    }

    /** A login's data: its channel, its callback, and a new login track id in its extras. */
    private static LoginEventData.Login newLogin(LoginEventData.Login login, String channelType, String call,
                                                 SDKCallBack.Login callback) {
        String track = UUID.randomUUID().toString();
        SDKParamsBuilder.setLoginTrackId(track);
        login.sdkName = channelType;
        login.context = SDKWrapper.getInstance().getContext();
        login.callback = callback;
        login.extras.put("sdk_login_track_id", track);
        login.extras.put("sdk_interface_type", call);
        return login;
    }

    private static LoginEventData.Login newLogin(String channelType, String call, SDKCallBack.Login callback) {
        return newLogin(new LoginEventData.Login(), channelType, call, callback);
    }

    public void loginByToken(String token, SDKCallBack.Login callback) {
        LoginManager.getInstance().loginByToken(SDKWrapper.getInstance().getContext(), token,
                newLogin("", "loginByToken", callback), false);
    }

    /** Through the channel registered for channelType in LoginSDKs. */
    public void loginByType(String channelType, SDKCallBack.Login callback) {
        SDKLogin sdk = LoginSDKs.get().getSDK(channelType);
        if (sdk == null) {
            callback.callback(-1, "no login channel " + channelType);
        } else {
            sdk.login(newLogin(channelType, "loginByType", callback));
        }
    }

    /** A channel account fetched before (getSnsInfo) logs in without the channel's screen. */
    public void loginBySnsInfo(SnsInfo snsInfo, SDKCallBack.Login callback) {
        SDKSnsLogin.getIns().snsLogin(snsInfo.snsName, snsInfo.snsToken, snsInfo.extras, null,
                newLogin(snsInfo.channelType, "loginBySnsInfo", callback));
    }

    public void loginByPwd(String uid, String pwd, SDKCallBack.Login callback) {
        LoginManager.getInstance().loginByPwd(uid, pwd, newLogin("uidPwd", "loginByPwd", callback));
    }

    public void loginByEmailVerifyCode(String email, String code, SDKCallBack.Login callback) {
        LoginManager.getInstance().loginByEmailCode(email, code, newLogin("emailCode", "loginByEmailVerifyCode", callback));
    }

    public void loginByEmailPwd(String email, String pwd, SDKCallBack.Login callback) {
        LoginManager.getInstance().loginByEmailPwd(email, pwd, newLogin("emailPwd", "loginByEmailPwd", callback));
    }

    /** The result goes to the logout listener (SDKCallBacks), as the SDK's own logouts do. */
    public void logout() {
        LoginManager.getInstance().logout();
    }

    /** Signs out of that channel only. */
    public void logout(String channelType) {
        SDKLogout sdk = LogoutSDKs.get().getSDK(channelType);
        if (sdk != null) {
            sdk.logout();
        }
    }

    /**
     * The channel's account without logging in: code 0 with it, else the channel's code (5: the
     * player cancelled).
     */
    public void getSnsInfo(final String channelType, final SDKCallBack<SnsInfo> snsCallback) {
        SDKLogin sdk = LoginSDKs.get().getSDK(channelType);
        if (sdk == null) {
            snsCallback.call(-1, null, "no login channel " + channelType);
            return;
        }
        sdk.login(newLogin(new LoginEventData.SDKDirectlyLogin() {
            @Override
            public void onGetSnsIdSuc(String snsName, String token, Bundle extras, SDKCallBack.Sns listener) {
                SnsInfo info = new SnsInfo();
                info.channelType = channelType;
                info.snsName = snsName;
                info.snsToken = token;
                info.extras = extras;
                snsCallback.call(0, info, "");
            }

            @Override
            public void onGetSnsIdFail(int code, String msg) {
                snsCallback.call(code, null, msg);
            }
        }, channelType, "getSnsInfo", null));
    }

    /** Whether the channel account has a player: (0, {"result":{"code":0,"exist":0|1}}) once the server answered. */
    public void checkSnsInfo(SnsInfo snsInfo, final SDKCallBack.Base1 callback) {
        LoginNetMsgCenter.getInstance().checkSns(snsInfo).subscribe(json -> callback.callback(0, json.toString()),
                e -> callback.callback(LoginManager.errorCode(e), e.getMessage()));
    }

    public void bindBySnsId(SnsInfo snsInfo, String uid, SDKCallBack.Base1 callback) {
        LoginManager.getInstance().sns(LoginNetMsgCenter.getInstance().bindSns(snsInfo, uid), null, callback);
    }

    public void unbindBySnsId(SnsInfo snsInfo, String uid, SDKCallBack.Base1 callback) {
        LoginManager.getInstance().sns(LoginNetMsgCenter.getInstance().unbindSns(snsInfo, uid),
                ErrorCodeHandler::convertUnBindCode, callback);
    }

    /** data on code 0: {"code":0,"isBind":"true"|"false",...}. */
    public void checkUserIsBindEmail(String uid, String token, SDKCallBack<JSONObject> callback) {
        LoginManager.getInstance().account(LoginNetMsgCenter.getInstance().checkEmail(uid, token), uid, null, callback);
    }

    public void bindByEmailVerifyCode(String email, String code, String uid, String token, SDKCallBack<JSONObject> callback) {
        LoginManager.getInstance().account(LoginNetMsgCenter.getInstance().bindEmail(email, code, uid, token), uid,
                ErrorCodeHandler::convertEmailBindResultCode, callback);
    }

    public void unbindByEmailVerifyCode(String email, String code, String uid, String token, SDKCallBack<JSONObject> callback) {
        LoginManager.getInstance().account(LoginNetMsgCenter.getInstance().unbindEmail(email, code, uid, token), uid,
                ErrorCodeHandler::convertEmailUnBindResultCode, callback);
    }

    /** type: 1 login, 2 bind, 3 unbind, 4 password reset; the server mails the code. */
    public void requestEmailVerifyCode(String email, int type, SDKCallBack<JSONObject> callback) {
        LoginManager.getInstance().account(LoginNetMsgCenter.getInstance().requestEmailCode(email, type), null,
                ErrorCodeHandler::convertRequestEmailCodeResultCode, callback);
    }

    public void changePwdByEmailCode(String email, String code, String pwd, SDKCallBack<JSONObject> callback) {
        LoginManager.getInstance().account(LoginNetMsgCenter.getInstance().changePwdByEmailCode(email, code, pwd), null,
                ErrorCodeHandler::convertEmailChangePwdResultCode, callback);
    }

    /**
     * Every channel of ExtendSDKs gets the command; the one that knows it answers, once. With no
     * such channel in the build the answer is -1, and so it is when no channel has answered within
     * EXTEND_TIMEOUT_MS (a channel that does not know a command leaves it unanswered).
     */
    public void thirdExtend(String json, SDKCallBack.Extend callback) {
        List<SDKExtend> sdks = ExtendSDKs.get().all();
        if (sdks.isEmpty()) {
            callback.callback(-1, unavailable("thirdExtend"));
            return;
        }
        final AtomicBoolean answered = new AtomicBoolean();
        SDKCallBack.Extend once = (code, msg) -> {
            if (answered.compareAndSet(false, true)) {
                callback.callback(code, msg);
            }
        };
        for (SDKExtend sdk : sdks) {
            sdk.command(extendLogin(json, once));
        }
        if (!answered.get()) {
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> once.callback(-1, "no channel answered the command " + json), EXTEND_TIMEOUT_MS);
        }
    }

    private static LoginEventData.Login extendLogin(String command, SDKCallBack.Extend callback) {
        LoginEventData.Login login = new LoginEventData.Login();
        login.context = SDKWrapper.getInstance().getContext();
        login.thirdExtendInfo = command;
        login.extend = callback;
        return login;
    }

    /** The channel registered in ExtendSDKs under name when it offers type; else null, logged. */
    private static <T> T channel(String name, Class<T> type, String call) {
        SDKExtend sdk = ExtendSDKs.get().getSDK(name);
        if (type.isInstance(sdk)) {
            return type.cast(sdk);
        }
        unavailable(call);
        return null;
    }

    /** A plain-word command (e.g. "getAFUId") to one channel; -1 when it is not in the build. */
    private static void command(String name, String command, SDKCallBack.Extend callback) {
        SDKExtend sdk = channel(name, SDKExtend.class, command);
        if (sdk == null) {
            callback.callback(-1, command + " is not available");
        } else {
            sdk.command(extendLogin(command, callback));
        }
    }

    public void getFBFriendList(SDKCallBack.Extend callback) {
        command("facebook", "getFBFriendList", callback);
    }

    /**
     * Pays a product the server prices: it names the product's pay types, and the first whose
     * channel this build has (PaySDKs) orders and pays it. The result goes to callback: 0 paid
     * (the order), -1 cancelled, 1 failed.
     */
    public void charge(PayEventData.PayReq payReq, SDKCallBack.Pay callback) {
        SDKCallBacks.getIns().setPayCallBack(callback);
        priceAndOrder(newOrder(payReq, "charge"), callback);
    }

    /** As charge, the pay type given: its channel orders and pays it. */
    public void payNew(PayEventData.PayData payData, PayType payType, SDKCallBack.Pay callback) {
        SDKCallBacks.getIns().setPayCallBack(callback);
        newOrder(payData.payReq, "new_pay");
        payData.payType = payType;
        payData.productInfo = productInfo(payData.payReq, null);
        SDKPay sdk = PaySDKs.get().getSDK(payType.paytype);
        if (sdk == null) {
            callback.callback(1, "no pay channel " + payType.paytype);
        } else {
            sdk.order(payData);
        }
    }

    /** As charge; a gameId below 0 stands for the app's own. */
    public void pay(String prodId, String prodName, String prodCount, int gameId, SDKCallBack.Pay callback,
                    String gameOrderId, HashMap<String, String> extra) {
        SDKCallBacks.getIns().setPayCallBack(callback);
        PayEventData.PayReq payReq = new PayEventData.PayReq();
        payReq.prodId = prodId;
        payReq.prodName = prodName;
        payReq.prodCount = prodCount;
        payReq.gameId = gameId < 0 ? SDKWrapper.getInstance().getGameId() : String.valueOf(gameId);
        payReq.appInfo = gameOrderId;
        payReq.extra = extra;
        priceAndOrder(newOrder(payReq, "pay"), callback);
    }

    /** A pay request's order track id (also GA's) and entry point go with its extra. */
    private static PayEventData.PayReq newOrder(PayEventData.PayReq payReq, String call) {
        String track = UUID.randomUUID().toString();
        SDKParamsBuilder.setOrderTrackId(track);
        if (payReq.extra == null) {
            payReq.extra = new HashMap<>();
        }
        payReq.extra.put("sdk_order_track_id", track);
        payReq.extra.put("sdk_interface_type", call);
        return payReq;
    }

    private static ProductInfo productInfo(PayEventData.PayReq payReq, JSONObject priced) {
        ProductInfo info = new ProductInfo();
        info.userId = SDKWrapper.getInstance().getUid();
        info.appId = SDKWrapper.getInstance().getAppId();
        info.clientId = SDKWrapper.getInstance().getClientId();
        info.prodId = payReq.prodId;
        info.prodName = priced == null ? payReq.prodName : priced.optString("prodName", payReq.prodName);
        info.prodPrice = priced == null ? payReq.prodPrice : priced.optString("prodPrice", payReq.prodPrice);
        info.displayPrice = priced == null ? payReq.prodPrice : priced.optString("displayPrice", info.prodPrice);
        info.appInfo = payReq.appInfo;
        try {
            info.prodCount = Integer.parseInt(payReq.prodCount);
        } catch (NumberFormatException e) {
            info.prodCount = 1;
        }
        return info;
    }

    private void priceAndOrder(final PayEventData.PayReq payReq, final SDKCallBack.Pay callback) {
        PayNetMsgCenter.getIns().charge(payReq, true).subscribe(json -> {
            JSONObject result = json.optJSONObject("result");
            if (result == null || result.optInt("code", -1) != 0) {
                callback.callback(1, result == null ? json.toString() : result.optString("info"));
                return;
            }
            PayEventData.PayData payData = new PayEventData.PayData();
            payData.payReq = payReq;
            payData.productInfo = productInfo(payReq, result);
            payData.productInfo.types = new ArrayList<>();
            JSONArray types = result.optJSONArray("types");
            for (int i = 0; types != null && i < types.length(); i++) {
                PayType type = new PayType();
                type.paytype = types.optJSONObject(i).optString("paytype");
                payData.productInfo.types.add(type);
                if (payData.payType == null && PaySDKs.get().getSDK(type.paytype) != null) {
                    payData.payType = type;
                }
            }
            if (payData.payType == null) {
                callback.callback(1, "no pay channel for " + types);
            } else {
                PaySDKs.get().getSDK(payData.payType.paytype).order(payData);
            }
        }, e -> callback.callback(1, String.valueOf(e.getMessage())));
    }

    public void appsFlyerEventReport(String eventName, HashMap<String, String> params) {
        SDKExtend.ThirdAttributionEventReport af = channel("appsflyer", SDKExtend.ThirdAttributionEventReport.class, "appsFlyerEventReport");
        if (af != null) {
            af.onEventReport(eventName, params);
        }
    }

    public void appsFlyerAdRevenueReport(HashMap<String, String> params) {
        SDKExtend.ThirdAttributionAdRevenueReport af = channel("appsflyer", SDKExtend.ThirdAttributionAdRevenueReport.class, "appsFlyerAdRevenueReport");
        if (af != null) {
            af.onAdRevenueReport(params);
        }
    }

    public void getAppsFlyerDeviceId(SDKCallBack.Extend callback) {
        command("appsflyer", "getAFUId", callback);
    }

    /** Parameters sent along with every AppsFlyer event from then on. */
    public void setAppsFlyerCommonParam(HashMap<String, String> params) {
        SDKExtend.SetThirdAttributionParam af = channel("appsflyer", SDKExtend.SetThirdAttributionParam.class, "setAppsFlyerCommonParam");
        if (af != null) {
            af.setAttributionParam(params);
        }
    }

    public void firebaseEventReport(String eventName, HashMap<String, String> params) {
        SDKExtend.ThirdAttributionEventReport firebase = channel("firebase", SDKExtend.ThirdAttributionEventReport.class, "firebaseEventReport");
        if (firebase != null) {
            firebase.onEventReport(eventName, params);
        }
    }

    public void firebaseEventReport(String eventName, Map<String, Object> params) {
        SDKExtend.ThirdAttributionObjectEventReport firebase = channel("firebase", SDKExtend.ThirdAttributionObjectEventReport.class, "firebaseEventReport");
        if (firebase != null) {
            firebase.onEventReportObject(eventName, params);
        }
    }

    public void setFirebaseUserProperty(HashMap<String, String> params) {
        SDKExtend firebase = channel("firebase", SDKExtend.class, "setFirebaseUserProperty");
        if (firebase != null) {
            LoginEventData.Login login = extendLogin("setFBUserProperty", null);
            login.extras = params;
            firebase.command(login);
        }
    }

    /** Parameters sent along with every Firebase event from then on. */
    public void setFirebaseCommonParam(HashMap<String, String> params) {
        SDKExtend.SetThirdAttributionParam firebase = channel("firebase", SDKExtend.SetThirdAttributionParam.class, "setFirebaseCommonParam");
        if (firebase != null) {
            firebase.setAttributionParam(params);
        }
    }

    /** The game's page of what third parties it shares data with (setting ty_collected_third_info_url). */
    public void showCollectedThirdInfo() {
        openPage("ty_collected_third_info_url");
    }

    /** The game's page of the personal data it collects (setting ty_collected_user_info_url). */
    public void showCollectedUserInfo() {
        openPage("ty_collected_user_info_url");
    }

    /** Opens the page in the browser, over the game's activity. */
    private static void openPage(String setting) {
        Context context = SDKWrapper.getInstance().getAct();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(SDKWrapper.getInstance().getStringData(setting)));
        if (context == null) {
            context = SDKWrapper.getInstance().getContext();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            SDKLog.e("no browser for " + intent.getData(), e);
        }
    }
}
