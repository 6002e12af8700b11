package com.alritra.gamesdk.api;

import com.alritra.gamesdk.data.DataManager;
import com.alritra.gamesdk.data.ServerFallbackManager;
import com.alritra.gamesdk.event.data.PayEventData;
import com.alritra.gamesdk.log.gasdk.GASDKMnanger;
import com.alritra.gamesdk.login.LocalDataManager;
import com.alritra.gamesdk.login.model.SnsInfo;
import com.alritra.gamesdk.model.InitParam;
import com.alritra.gamesdk.model.ServerLangEnum;
import com.alritra.gamesdk.pay.LocalDeliverListener;
import com.alritra.gamesdk.pay.LocalDeliverManager;
import com.alritra.gamesdk.pay.OutsideRwdListener;
import com.alritra.gamesdk.pay.OutsideRwdManager;
import com.alritra.gamesdk.pay.model.PayType;
import com.alritra.gamesdk.util.SDKLog;
import com.alritra.gamesdk.util.ServerTimeManager;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game SDK's entry points. Calls whose flows this build does not carry yet (login, pay,
 * channel extensions) answer their callback with -1 (pay: 1) and "... is not available".
 */
public class SDKAPI {
    private static final SDKAPI sIns = new SDKAPI();

    public static SDKAPI getIns() {
        return sIns;
    }

    /** True for the international build (setting isNational = "false"). */
    public boolean isOverSea() {
        return "false".equalsIgnoreCase(SDKWrapper.getInstance().getStringData("isNational"));
    }

    /**
     * Sets the SDK up in this order: session state and server, analytics, the account store,
     * then the DNS lookups of the fallback servers.
     */
    public void init(InitParam param) {
        SDKWrapper.getInstance().init(param);
        GASDKMnanger.getInstance().init();
        DataManager.getInstance().init(SDKWrapper.getInstance().getContext());
        LocalDataManager.getIns().init();
        ServerFallbackManager.getInstance().preDnsHostNames(param.getServerList());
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
    }

    /** The first server is used; on a failed connection the others are tried in order. */
    public void updateServer(List<String> urls) {
        if (urls != null && !urls.isEmpty()) {
            SDKWrapper.getInstance().setServer(urls.get(0));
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

    public void loginByToken(String token, SDKCallBack.Login callback) {
        callback.callback(-1, unavailable("loginByToken"));
    }

    public void loginByType(String channelType, SDKCallBack.Login callback) {
        callback.callback(-1, unavailable("loginByType"));
    }

    public void loginBySnsInfo(SnsInfo snsInfo, SDKCallBack.Login callback) {
        callback.callback(-1, unavailable("loginBySnsInfo"));
    }

    public void loginByPwd(String uid, String pwd, SDKCallBack.Login callback) {
        callback.callback(-1, unavailable("loginByPwd"));
    }

    public void loginByEmailVerifyCode(String email, String code, SDKCallBack.Login callback) {
        callback.callback(-1, unavailable("loginByEmailVerifyCode"));
    }

    public void loginByEmailPwd(String email, String pwd, SDKCallBack.Login callback) {
        callback.callback(-1, unavailable("loginByEmailPwd"));
    }

    public void logout() {
        unavailable("logout");
    }

    public void logout(String channelType) {
        unavailable("logout");
    }

    public void getSnsInfo(String channelType, SDKCallBack<SnsInfo> callback) {
        callback.call(-1, null, unavailable("getSnsInfo"));
    }

    public void checkSnsInfo(SnsInfo snsInfo, SDKCallBack.Base1 callback) {
        callback.callback(-1, unavailable("checkSnsInfo"));
    }

    public void bindBySnsId(SnsInfo snsInfo, String uid, SDKCallBack.Base1 callback) {
        callback.callback(-1, unavailable("bindBySnsId"));
    }

    public void unbindBySnsId(SnsInfo snsInfo, String uid, SDKCallBack.Base1 callback) {
        callback.callback(-1, unavailable("unbindBySnsId"));
    }

    public void checkUserIsBindEmail(String uid, String token, SDKCallBack<JSONObject> callback) {
        callback.call(-1, null, unavailable("checkUserIsBindEmail"));
    }

    public void bindByEmailVerifyCode(String email, String code, String uid, String token, SDKCallBack<JSONObject> callback) {
        callback.call(-1, null, unavailable("bindByEmailVerifyCode"));
    }

    public void unbindByEmailVerifyCode(String email, String code, String uid, String token, SDKCallBack<JSONObject> callback) {
        callback.call(-1, null, unavailable("unbindByEmailVerifyCode"));
    }

    public void requestEmailVerifyCode(String email, int type, SDKCallBack<JSONObject> callback) {
        callback.call(-1, null, unavailable("requestEmailVerifyCode"));
    }

    public void changePwdByEmailCode(String email, String code, String pwd, SDKCallBack<JSONObject> callback) {
        callback.call(-1, null, unavailable("changePwdByEmailCode"));
    }

    public void thirdExtend(String json, SDKCallBack.Extend callback) {
        callback.callback(-1, unavailable("thirdExtend"));
    }

    public void getFBFriendList(SDKCallBack.Extend callback) {
        callback.callback(-1, unavailable("getFBFriendList"));
    }

    public void charge(PayEventData.PayReq payReq, SDKCallBack.Pay callback) {
        callback.callback(1, unavailable("charge"));
    }

    public void payNew(PayEventData.PayData payData, PayType payType, SDKCallBack.Pay callback) {
        callback.callback(1, unavailable("payNew"));
    }

    public void pay(String prodId, String prodName, String prodCount, int gameId, SDKCallBack.Pay callback,
                    String gameOrderId, HashMap<String, String> extra) {
        callback.callback(1, unavailable("pay"));
    }

    public void appsFlyerEventReport(String eventName, HashMap<String, String> params) {
        unavailable("appsFlyerEventReport");
    }

    public void appsFlyerAdRevenueReport(HashMap<String, String> params) {
        unavailable("appsFlyerAdRevenueReport");
    }

    public void getAppsFlyerDeviceId(SDKCallBack.Extend callback) {
        callback.callback(-1, unavailable("getAppsFlyerDeviceId"));
    }

    public void setAppsFlyerCommonParam(HashMap<String, String> params) {
        unavailable("setAppsFlyerCommonParam");
    }

    public void firebaseEventReport(String eventName, HashMap<String, String> params) {
        unavailable("firebaseEventReport");
    }

    public void firebaseEventReport(String eventName, Map<String, Object> params) {
        unavailable("firebaseEventReport");
    }

    public void setFirebaseUserProperty(HashMap<String, String> params) {
        unavailable("setFirebaseUserProperty");
    }

    public void setFirebaseCommonParam(HashMap<String, String> params) {
        unavailable("setFirebaseCommonParam");
    }

    public void showCollectedThirdInfo() {
        unavailable("showCollectedThirdInfo");
    }

    public void showCollectedUserInfo() {
        unavailable("showCollectedUserInfo");
    }
}
