package com.alritra.gamesdk.event.data;

import com.alritra.gamesdk.pay.model.PayType;
import com.alritra.gamesdk.pay.model.ProductInfo;

import org.json.JSONObject;

import java.util.HashMap;

/** What moves through a purchase: the game's request, the order and its outcome. */
public final class PayEventData {
    private PayEventData() {
    }

    public enum ProductType {
        INAPP,
        CONSUME_DIAMOND,
        SUBS
    }

    /** The game's purchase request. */
    public static class PayReq {
        public String prodId;
        public String prodName;
        public String prodPrice;
        public String prodCount;
        public String appInfo;
        public String gameId;
        public HashMap<String, String> extra;
        public ProductType productType = ProductType.INAPP;
        public String offerToken;
    }

    /** The server's order for a request. */
    public static class OrderInfo {
        public String platformOrderId;
        public JSONObject chargeData;
    }

    public static class PayData {
        public PayReq payReq;
        public PayType payType;
        public ProductInfo productInfo;
        public OrderInfo orderInfo;
        public HashMap<String, String> extraMap = new HashMap<>();
    }

    /** A failed or cancelled order as reported to the server. */
    public static class ChargeCancel {
        public String orderId;
        public String payType;
        public String errInfo;
        public String reson;
    }
}
