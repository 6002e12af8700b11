/*
 * Builds and sends the payment HTTP calls through a Retrofit DiamondService and returns RxJava
 * Observables of JSON: payment-type query, order creation, diamond consumption, order query and
 * cancellation. init and refreshApi create the service and copy the package, game, channel,
 * version, app and client ids from SDKWrapper into fields. Going through getIns makes that happen
 * before any request. Most calls take appId from the request's extra map when it is present, fall
 * back to the cached one, and merge common parameters via Http.addCommonParames before applying a
 * TyTransformer.
 */
package com.alritra.gamesdk.pay.network;

import android.text.TextUtils;

import com.alritra.gamecenter.android.thirdSDK.manager.ThirdSDKManager;
import com.alritra.gamesdk.android.TyTransformer;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.event.data.PayEventData;
import com.alritra.gamesdk.util.Http;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rx.Observable;

/**
 * 支付使用的http接口 提供获取支付方式 获取支付结果 消费钻石
 */
public class PayNetMsgCenter {

    /**
     * Null until init or refreshApi runs; every request method dereferences it.
     */
    private DiamondService diamondService;
    private static PayNetMsgCenter ins;
    private String clientId;//渠道
    private String tyPackageName;//游戏 包名
    private String appId;
    private String tyGameName;//母游戏Label
    private String tySubGameName;
    private String tyChannelName;
    private String tyVersionName;//版本号

    private final SDKWrapper sdkWrapper = SDKWrapper.getInstance();


    /**
     * Returns the non-empty "appId" from payReq.extra, or "" when the request, its map or the
     * entry is missing or empty, so callers can fall back to the cached appId.
     */
    private String getAppIdFromPayReq(PayEventData.PayReq payReq){
        if(payReq !=null && payReq.extra !=null
                && !TextUtils.isEmpty(payReq.extra.get("appId"))){
            return payReq.extra.get("appId");
        }else {
            return "";
        }
    }

    /**
     * Creates the instance and calls init on first use only; later calls return the same object
     * without re-reading SDKWrapper.
     */
    public static PayNetMsgCenter getIns(){
        if(ins == null){
            ins =new PayNetMsgCenter();
            ins.init();
        }
        return ins;
    }

    private String getUID() {
        return SDKWrapper.getInstance().getUid();
    }

    /**
     * Snapshot of SDKWrapper values taken at init or refresh; later changes in SDKWrapper are not
     * seen until refreshApi runs again.
     */
    private void initBaseParams(){
        tyPackageName=SDKWrapper.getInstance().getPackageName();
        tyGameName=SDKWrapper.getInstance().getGameName();
        tySubGameName=SDKWrapper.getInstance().getSubGameName();
        tyChannelName=SDKWrapper.getInstance().getChannelName();
        tyVersionName = SDKWrapper.getInstance().getVersionName();
        appId=SDKWrapper.getInstance().getAppId();
        clientId=SDKWrapper.getInstance().getClientId();
    }


    /**
     * Unlike charge and consume, this reads authCode, clientId and appId from sdkWrapper at call
     * time rather than from the cached fields, and shows no loading indicator.
     */
    public Observable<JSONObject> cancelOrder(PayEventData.ChargeCancel req, HashMap<String, String> extra){
                return diamondService.cancelOrder(sdkWrapper.getAuthCode(),getUID(),sdkWrapper.getClientId(),
                        sdkWrapper.getAppId(), req.orderId, req.payType,req.errInfo,
                        req.reson, Http.addCommonParames(extra))
                        .compose(TyTransformer.<JSONObject>getJsonTransformer(false));
    }

    public Observable<JSONObject> charge(PayEventData.PayReq req, boolean showLoading) {
        String reqAppId = getAppIdFromPayReq(req);

        // For example, an extra map with appId "A2" sends "A2"; a missing or empty entry sends the
        // appId cached at init.
        String parameterAppId = (TextUtils.isEmpty(reqAppId)) ? appId : reqAppId;
        return diamondService.getPaytype(req.prodId,
                                        req.prodName, getUID(), parameterAppId, req.gameId,req.prodCount,
                                        req.appInfo, clientId,
                                        tyPackageName,
                                        tyGameName,tySubGameName, tyChannelName,tyVersionName,
                                        Http.addCommonParames(req.extra))
                                        .compose(TyTransformer.<JSONObject>getJsonTransformer(showLoading));
    }

    /**
     * Writes directly into req.extra, so that map must be non-null, and the caller's map keeps
     * these four entries afterwards.
     */
    public Observable<JSONObject> consume(PayEventData.PayReq req) {
        HashMap<String,String> params = req.extra;
        params.put("prodCount", req.prodCount);
        params.put("prodOrderId", req.appInfo);
        params.put("tySubGameName", tySubGameName);
        params.put("tyVersionName", tyVersionName);
        String reqAppId = getAppIdFromPayReq(req);
        String parameterAppId = (TextUtils.isEmpty(reqAppId)) ? appId : reqAppId;
        return diamondService.consumeDiamond(getUID(), parameterAppId, req.gameId, tyGameName,
                                            req.prodId, clientId, Http.addCommonParames(params))
                                            .compose(TyTransformer.<JSONObject>getJsonTransformer());
    }

    /**
     * 下单
     * @param data
     * @return
     */
    public Observable<JSONObject> getOrderInfo(PayEventData.PayData data) {
        // data.extraMap is modified in place and must be non-null.
        HashMap<String, String> params = data.extraMap;
        if(data.payReq.productType == PayEventData.ProductType.CONSUME_DIAMOND){
            params.put("mustcharge", "1");
        }
        // Entries copied from payReq.extra below are put after this one and after mustcharge, so a
        // same-named key there overwrites these values.
        params.put("prodOrderId",data.payReq.appInfo);

        String reqAppId = getAppIdFromPayReq(data.payReq);
        String parameterAppId = (TextUtils.isEmpty(reqAppId)) ? appId : reqAppId;

        HashMap<String, String> reqExtra = data.payReq.extra;
        if(reqExtra != null && !reqExtra.isEmpty()){
            for(Map.Entry<String, String> entry: reqExtra.entrySet()){
                params.put(entry.getKey(),entry.getValue());
            }
        }
        HashMap<String, String> allParams = Http.addCommonParames(params);

        // Loading is hidden only when the "hide_pay_loading" setting equals "true" (any case) and
        // sdk_interface_type is exactly "new_pay"; for example, "TRUE" with "old_pay" still shows
        // it.
        boolean enableLoading = true;
        String hidePayLoading = ThirdSDKManager.getString("hide_pay_loading");
        String sdkInterfaceType = "";
        if (reqExtra != null && reqExtra.containsKey("sdk_interface_type")){
            sdkInterfaceType = reqExtra.get("sdk_interface_type");
        }
        if (!"true".equalsIgnoreCase(hidePayLoading) || !"new_pay".equals(sdkInterfaceType)){
            enableLoading = true;
        }else{
            enableLoading = false;
        }
        // The response first goes through the JSON transformer with the chosen loading flag and
        // the SDK context, then through the verify transformer, which gets the "order" tag and the
        // same merged parameters that were sent.
        return diamondService.getOrderInfo(data.productInfo.prodId,
                                        data.payType.paytype, getUID(), parameterAppId, data.payReq.gameId,
                                        clientId, tyPackageName,
                                        tyGameName, tySubGameName, tyChannelName, tyVersionName,
                                        allParams).
                                        compose(TyTransformer.<JSONObject>getJsonTransformer(
                                                enableLoading, SDKWrapper.getInstance().getContext(), 10))
                .compose(TyTransformer.<JSONObject>ydVerifyTransformer("order", allParams));
    }


    /**
     * Must run before any request method, since those use diamondService; getIns does this on
     * first creation.
     */
    public void init() {
        diamondService= sdkWrapper.getRetrofit().create(DiamondService.class);
        initBaseParams();
    }

    public Observable<JSONObject> queryOrder(String platformorderId, String paytype, HashMap<String, String> extra) {
        return diamondService.queryOrder(platformorderId, getUID(),
                sdkWrapper.getAuthCode(),sdkWrapper.getAppId(),sdkWrapper.getClientId(),
                paytype, "1",Http.addCommonParames(extra)).compose(TyTransformer.<JSONObject>getJsonTransformer(false));
    }

    /**
     * Rebuilds the service from the current Retrofit instance and re-reads the cached ids; call it
     * after SDKWrapper's server or identity values change.
     */
    public void refreshApi() {
        diamondService= sdkWrapper.getRetrofit().create(DiamondService.class);
        initBaseParams();
    }
}
