/*
 * Reports a failed or cancelled payment. It tells the server the order is cancelled through
 * PayNetMsgCenter without waiting for the reply, then passes a result code and message to the
 * game's pay callback if one is registered. The second overload also records payment analytics
 * events around the server call and before the callback. It skips the server call for pay types
 * that SDKWrapper reports as handled on the client. Reasons are compared against the constants at
 * the end of the class, and only CANCEL maps to callback code -1.
 */
package com.alritra.gamesdk.util;

import com.calrivik.log.ebarton.EventType;
import com.alritra.gamesdk.api.SDKCallBacks;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.event.data.PayEventData;
import com.alritra.gamesdk.log.gasdk.GASDKMnanger;
import com.alritra.gamesdk.log.gasdk.SDKParamsBuilder;
import com.alritra.gamesdk.pay.model.ProductInfo;
import com.alritra.gamesdk.pay.network.PayNetMsgCenter;

import java.util.HashMap;

import org.json.JSONObject;

import rx.Subscriber;

public class ActionRecord {
    public static final String PAY_EVENT_SUCESS = "支付成功";
    public static final String PAY_EVENT_FAILED = "支付失败";
    public static final String PAY_EVENT_CANCEL = "支付取消";

    /**
     * 通知服务器该充值订单已取消,错误信息为普通错误提示
     *
     * @param platformorderId
     * @param payType
     * @param errInfo
     * @param reson
     */
    public static void cancelOrder(final String platformorderId, final String payType, String errInfo, int  reson) {
        // The int reason travels to the server as its decimal string, for example CANCEL becomes
        // "1".
        PayEventData.ChargeCancel req = new PayEventData.ChargeCancel();
        req.orderId = platformorderId;
        req.payType = payType;
        req.errInfo = errInfo;
        req.reson =  ""+reson;
        // Starts from an empty map with common parameters applied; no request-specific extras are
        // sent by this overload.
        HashMap<String, String> extra = Http.addCommonParames(new HashMap<String, String>());
        // Subscription is asynchronous; the server's answer is only logged, and the pay callback
        // below runs without waiting for it.
        PayNetMsgCenter.getIns().cancelOrder(req,extra).subscribe(new Subscriber<JSONObject>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                SDKLog.e(throwable.getMessage(),throwable);
            }

            @Override
            public void onNext(JSONObject jsonObject) {
                SDKLog.i("cancel order : "+platformorderId);
            }
        });
        if (SDKCallBacks.getIns().getPayCallBack() != null) {
            int code = 1;
            // User cancel (CANCEL = 1) gives code -1; every other reason, for example SMS_TIMEOUT
            // = 3, gives code 1.
            if (reson == CANCEL) {
                code = -1;
            } else {
                code = 1;
            }
            String msg = errInfo;
            // For CP builds the message becomes a JSON object holding the reason as a string and
            // errInfo. For example, reason 2 with "no signal" gives reason "2" and info "no
            // signal". If building it throws, a fixed object with reason "-1" is used.
            if (SDKWrapper.getInstance().isForCP()) {
                try {
                    HashMap<String, String> data = new HashMap<>();
                    data.put("reason", "" + reson);
                    data.put("info", errInfo);
                    msg = new JSONObject(data).toString();
                } catch (Exception e) {
                    msg="{\"reason\":\"-1\",\"info\":\"exception\"}";
                }
            }
            SDKCallBacks.getIns().getPayCallBack().callback(code, msg);
        }
    }

    /**
     * 通知服务器该充值订单已取消,错误信息为普通错误提示
     *
     * @param platformorderId
     * @param paytype
     * @param errInfo
     * @param reson
     * @param payData
     */
    public static void cancelOrder(final String platformorderId, final String paytype, String errInfo, int reson,PayEventData.PayData payData) {
        // payData may be null; then an empty PayReq and ProductInfo stand in, so tracking fields
        // fall to their defaults, for example a product count of "0".
        PayEventData.ChargeCancel req = new PayEventData.ChargeCancel();
        req.orderId = platformorderId;
        req.payType = paytype;
        req.errInfo = errInfo;
        req.reson =  ""+reson;
        final PayEventData.PayReq payReq ;
        final ProductInfo productInfo;
        final String ordertrackid;
        if (payData != null){
            payReq = payData.payReq;
        }else {
            payReq = new PayEventData.PayReq();
        }
        if (payData != null){
            productInfo = payData.productInfo;
        }else {
            productInfo = new ProductInfo();
        }
        // The track id links all events of one payment; it is "" when the request carries none.
        if (payReq != null && payReq.extra != null && payReq.extra.containsKey("sdk_order_track_id")){
            ordertrackid = payReq.extra.get("sdk_order_track_id");
        }else {
            ordertrackid = "";
        }
        // When SDKWrapper reports this pay type as reported from the client, neither the server
        // cancel nor its three tracking events happen, but the pay callback still fires.
        if(!SDKWrapper.getInstance().isPaybaceFromClient(paytype)) {
            GASDKMnanger.getGASDK()
                    .track(EventType.PAY, "sdk_c_notice_pay_status_start",
                            SDKParamsBuilder.newInstance()
                                    .append("sdk_product_id", productInfo.prodId)
                                    .append("sdk_product_count", String.valueOf(productInfo.prodCount))
                                    .append("sdk_product_price", productInfo.prodPrice)
                                    .append("sdk_order_id", platformorderId)
                                    .append("sdk_pay_type", paytype)
                                    .append("sdk_game_order_id", productInfo.appInfo)
                                    .append("sdk_order_track_id",ordertrackid)
                                    .append("sdk_event_type","normal")
                    );
            // The request's own extra map supplies the extra parameters, with common parameters
            // added on top.
            HashMap<String, String> pay_params = payReq!=null?payReq.extra:new HashMap<String, String>();
            PayNetMsgCenter.getIns().cancelOrder(req, Http.addCommonParames(pay_params)).subscribe(new Subscriber<JSONObject>() {
                @Override
                public void onCompleted() {

                }

                @Override
                public void onError(Throwable throwable) {
                    // Failure of the cancel request is tracked as abnormal with the exception
                    // message.
                    GASDKMnanger.getGASDK()
                            .track(EventType.PAY, "sdk_c_notice_pay_status_fail",
                                    SDKParamsBuilder.newInstance()
                                            .append("sdk_product_id", productInfo.prodId)
                                            .append("sdk_product_count", String.valueOf(productInfo.prodCount))
                                            .append("sdk_product_price", productInfo.prodPrice)
                                            .append("sdk_order_id", platformorderId)
                                            .append("sdk_pay_type", paytype)
                                            .append("sdk_game_order_id", productInfo.appInfo)
                                            .append("sdk_order_track_id",ordertrackid)
                                            .append("sdk_event_type","abnormal")
                                            .append("sdk_error_msg",throwable.getMessage())
                            );
                    SDKLog.e(throwable.getMessage(), throwable);
                }

                @Override
                public void onNext(JSONObject jsonObject) {
                    // On success the response JSON and its "code" field are recorded under the
                    // error keys so the server's answer is kept with the event.
                    GASDKMnanger.getGASDK()
                            .track(EventType.PAY, "sdk_c_notice_pay_status_succ",
                                    SDKParamsBuilder.newInstance()
                                            .append("sdk_product_id", productInfo.prodId)
                                            .append("sdk_product_count", String.valueOf(productInfo.prodCount))
                                            .append("sdk_product_price", productInfo.prodPrice)
                                            .append("sdk_order_id", platformorderId)
                                            .append("sdk_pay_type", paytype)
                                            .append("sdk_game_order_id", productInfo.appInfo)
                                            .append("sdk_order_track_id",ordertrackid)
                                            .append("sdk_event_type","normal")
                                            .append("sdk_error_msg",jsonObject != null?jsonObject.toString():"")
                                            .append("sdk_error_code",jsonObject != null?jsonObject.optString("code"):"")
                            );
                    SDKLog.i("cancel order : " + platformorderId);
                }
            });
        }
        // Same code and message rules as the first overload; the sdk_c_pay_fail event is tracked
        // only when a pay callback is registered, just before calling it.
        if (SDKCallBacks.getIns().getPayCallBack() != null) {
            int code = 1;
            if (reson == CANCEL) {
                code = -1;
            } else {
                code = 1;
            }
            String msg = errInfo;
            if (SDKWrapper.getInstance().isForCP()) {
                try {
                    HashMap<String, String> data = new HashMap<>();
                    data.put("reason", "" + reson);
                    data.put("info", errInfo);
                    msg = new JSONObject(data).toString();
                } catch (Exception e) {
                    msg="{\"reason\":\"-1\",\"info\":\"exception\"}";
                }
            }
            GASDKMnanger.getGASDK()
                    .track(EventType.PAY, "sdk_c_pay_fail",
                            SDKParamsBuilder.newInstance()
                                    .append("sdk_product_id", productInfo.prodId)
                                    .append("sdk_product_count", String.valueOf(productInfo.prodCount))
                                    .append("sdk_product_price", productInfo.prodPrice)
                                    .append("sdk_order_id", platformorderId)
                                    .append("sdk_pay_type", paytype)
                                    .append("sdk_game_order_id", productInfo.appInfo)
                                    .append("sdk_order_track_id",ordertrackid)
                                    .append("sdk_event_type","abnormal")
                                    .append("sdk_error_code",String.valueOf(code))
                                    .append("sdk_error_msg",msg));
            SDKCallBacks.getIns().getPayCallBack().callback(code, msg);
        }
    }
    /**
     * 支付失败
     */
    public static final int FAILED = 0;
    /**
     * 用户取消
     */
    public static final int CANCEL = 1;
    /**
     * 短信支付失败
     */
    public static final int SMS_FAILED = 2;
    /**
     * 短信支付超时
     */
    public static final int SMS_TIMEOUT = 3;
}
