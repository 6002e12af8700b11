/*
 * Wraps three Google Play billing server calls as RxJava Observables: reporting a purchase so the
 * server checks the order and notifies the game server, asking the server to deliver orders to the
 * client, and querying the server's billing records. Each Observable builds a Bundle from the
 * SDKWrapper singleton's app, game and channel identity plus call-specific data. It then runs a
 * blocking ApiHelper request on the io scheduler and delivers the resulting JSON on the Android
 * main thread. No state is kept between calls; the host, ids and auth code are read from
 * SDKWrapper each time a request runs.
 */
package com.alritra.gamecenter.android.third.hwgoogleplay;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.alritra.gamecenter.android.thirdSDK.HwGooglePlaySDK;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.data.ApiHelper;
import com.alritra.gamesdk.login.model.data.LoginInfo;
import com.alritra.gamesdk.pay.LocalDeliverManager;
import com.alritra.gamesdk.util.ResourceUtil;
import com.alritra.gamesdk.util.SDKLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class HwGooglePlayApiManager {

    /**
     * The context is not stored; all configuration comes from SDKWrapper when requests are made.
     */
    public HwGooglePlayApiManager(Context context) {

    }

    /**
     * 通知服务器主动查询最新订单状态，通知游戏服务器
     */
    public Observable<JSONObject> notifyServer(final HashMap<String, String> infos, final boolean isSubs) {
        // Nothing runs until something subscribes; the body then executes on an io thread because
        // of the subscribeOn call below.
        return Observable.create(new Observable.OnSubscribe<JSONObject>() {
            @Override
            public void call(Subscriber<? super JSONObject> subscriber) {
                try {
                    String url;
                    // Subscription purchases always use the sub callback path. One-time purchases
                    // depend on the static sEnableV4 flag that HwGooglePlaySDK sets in
                    // onApplicationCreate: true selects the app callback path, and false selects
                    // the v4 order path. Before that method runs, the flag holds its default of
                    // false.
                    if (isSubs) {
                        url = getUseHost() + "open/ve/pay/googleiabsub/callback";
                    } else {
                        // v4 开关决定回调地址
                        if (HwGooglePlaySDK.sEnableV4) {
                            url = getUseHost() + "open/ve/pay/googleiab/app/callback";
                        } else {
                            url = getUseHost() + "open/v4/pay/order";
                        }
                    }

                    // Caller entries are copied first, so any key they share with the fixed fields
                    // set afterwards, such as appId or gameId, is overwritten by the SDKWrapper
                    // value.
                    Bundle params = new Bundle();
                    if (infos != null) {
                        for (Map.Entry<String, String> item : infos.entrySet()) {
                            params.putString(item.getKey(), item.getValue());
                        }
                    }
                    params.putString("tyGameName", SDKWrapper.getInstance().getGameName());
                    params.putString("clientId", getUseClientId());
                    params.putString("tySubGameName", SDKWrapper.getInstance().getSubGameName());
                    params.putString("tyChannelName", SDKWrapper.getInstance().getChannelName());
                    params.putString("tyVersionName", SDKWrapper.getInstance().getVersionName());
                    params.putString("packageName", SDKWrapper.getInstance().getPackageName());
                    params.putString("appId", getUseAppId());
                    params.putString("cloudId", SDKWrapper.getInstance().getCloudId());
                    params.putString("gameId", getUseGameId());
                    params.putString("chargeType", getChargeType(isSubs));
                    params.putString("authorCode", getAuthCode());
                    // Sends "1" when LocalDeliverManager has a listener registered, otherwise "2";
                    // HwGooglePlaySDK.getExtraParamsMap sends the same flag with orders.
                    params.putString("gameMode", LocalDeliverManager.getIns().getListener() != null ? "1" : "2");


                    SDKLog.i("====order:====");
                    // Issues a GET with flag true and 3 as the retry argument.
                    // toBlocking().first() blocks this io thread until the first JSON arrives, and
                    // any exception from the request is caught below and passed to onError.
                    JSONObject jsonObject = ApiHelper.getInstance().get(url, params, true, 3).toBlocking().first();
                    subscriber.onNext(jsonObject);
                } catch (Exception e) {
                    subscriber.onError(e);
                } finally {
                    subscriber.onCompleted();
                }

            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Posts a client delivery request for an order id, raw purchase data, or both, identified by
     * the current login's jwttoken and the uid.
     */
    public Observable<JSONObject> notifyClientDelivery(final String platformOrderId, final String purchaseData) {
        return Observable.create(new Observable.OnSubscribe<JSONObject>() {
            @Override
            public void call(Subscriber<? super JSONObject> subscriber) {
                try {
                    LoginInfo loginInfo = SDKWrapper.getInstance().getLoginInfo();
                    // A missing LoginInfo is treated the same as an empty token.
                    String jwttoken = loginInfo != null ? loginInfo.jwttoken : "";
                    String userId = SDKWrapper.getInstance().getUid();

                    // Token, user id and at least one of order id or purchase data are required;
                    // each failed check reports an error to the subscriber and returns before any
                    // network call.
                    if (TextUtils.isEmpty(jwttoken)) {
                        SDKLog.e("notifyClientDelivery, jwttoken is empty");
                        subscriber.onError(new Exception("jwttoken is empty"));
                        return;
                    }

                    if (TextUtils.isEmpty(userId)) {
                        SDKLog.e("notifyClientDelivery, userId is empty");
                        subscriber.onError(new Exception("userId is empty"));
                        return;
                    }

                    // The request is rejected only when both are empty; either one alone is
                    // enough, and only the non-empty ones are added to the body below.
                    if (TextUtils.isEmpty(platformOrderId) && TextUtils.isEmpty(purchaseData)) {
                        SDKLog.e("notifyClientDelivery, both orderlist and purchaseData are empty");
                        subscriber.onError(new Exception("lack orderlist or purchaseData"));
                        return;
                    }

                    String url = getUseHost() + "open/v4/order/client/delivery";

                    Bundle post = new Bundle();
                    post.putString("jwttoken", jwttoken);
                    post.putString("userId", userId);
                    // 内部订单需要传
                    if (!TextUtils.isEmpty(platformOrderId)) {
                        post.putString("orderlist", platformOrderId);
                    }
                    if (!TextUtils.isEmpty(purchaseData)) {
                        post.putString("purchaseData", purchaseData);
                    }

                    SDKLog.i("notifyClientDelivery, url:" + url + ", orderlist:" + platformOrderId + ", purchaseData:" + purchaseData);

                    // Uses POST rather than GET, again with 3 as the retry argument.
                    JSONObject jsonObject = ApiHelper.getInstance().post(url, post, true, 3).toBlocking().first();
                    subscriber.onNext(jsonObject);
                } catch (Exception e) {
                    subscriber.onError(e);
                } finally {
                    subscriber.onCompleted();
                }

            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * Unlike the other two calls, the retry count comes from the caller's retryTimes, and the
     * result is emitted as the JSON's string form rather than a JSONObject.
     */
    public Observable<String> getGoogleBillings(final int retryTimes) {
        return Observable.create(new Observable.OnSubscribe<String>() {
            @Override
            public void call(Subscriber<? super String> subscriber) {
                String url = getUseHost() + "open/v4/pay/querygoogleBillings";
                Bundle params = new Bundle();
                params.putString("appId", getUseAppId());
                params.putString("clientId", getUseClientId());
                params.putString("gameId", getUseGameId());
                params.putString("packageName", SDKWrapper.getInstance().getPackageName());
                params.putString("cloudId", SDKWrapper.getInstance().getCloudId());
                // buildNumber is read from the string resource alritra_build_number through the SDK
                // context.
                params.putString("buildNumber", ResourceUtil.getString(SDKWrapper.getInstance().getContext(), "alritra_build_number"));
                params.putString("tyGameName", SDKWrapper.getInstance().getGameName());
                params.putString("tySubGameName", SDKWrapper.getInstance().getSubGameName());
                params.putString("tyChannelName", SDKWrapper.getInstance().getChannelName());
                params.putString("tyVersionName", SDKWrapper.getInstance().getVersionName());
                // Fixed action and isNew values are sent with every query.
                params.putString("action", "verify");
                params.putString("isNew", "1");
                try {
                    JSONObject jsonObject = ApiHelper.getInstance().get(url, params, true, retryTimes).toBlocking().first();
                    subscriber.onNext(jsonObject.toString());
                } catch (Exception e) {
                    subscriber.onError(e);
                } finally {
                    subscriber.onCompleted();
                }

            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());

    }

    /**
     * The pay type comes from GAReporter and depends on whether the purchase is a subscription.
     */
    private String getChargeType(boolean isSub) {
        return GAReporter.getDefaultPayType(isSub);
    }

    /**
     * The relative paths appended to this value have no leading slash, so the server value must
     * end with one for the URLs to be well formed.
     */
    private String getUseHost() {
        return SDKWrapper.getInstance().getServer();
    }

    private String getUseAppId() {
        return SDKWrapper.getInstance().getAppId();
    }

    private String getUseGameId() {
        return SDKWrapper.getInstance().getGameId();
    }

    private String getUseClientId() {
        return SDKWrapper.getInstance().getClientId();
    }

    private String getAuthCode() {
        return SDKWrapper.getInstance().getAuthCode();
    }
}
