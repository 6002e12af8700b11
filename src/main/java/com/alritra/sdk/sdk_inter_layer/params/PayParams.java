package com.alritra.sdk.sdk_inter_layer.params;

import com.alritra.sdk.sdk_inter_layer.interfaces.PayCallback;

/**
 * Pay and charge arguments from Unity, parsed with Gson; field names are the JSON keys. The
 * callback is set by the bridge and is not part of the JSON.
 */
public class PayParams {
    public String productId;
    public String productName;
    public String productCount;
    public String productPrice;
    public String gameId;
    public String gameOrderId;
    public String serverAppInfo;
    public String extraParams;
    public String chargeService;
    public transient PayCallback payCallback;

    @Override
    public String toString() {
        return "PayParams{"
                + "productId='" + productId + '\''
                + ", productName='" + productName + '\''
                + ", productCount='" + productCount + '\''
                + ", productPrice='" + productPrice + '\''
                + ", gameId='" + gameId + '\''
                + ", gameOrderId='" + gameOrderId + '\''
                + ", serverAppInfo='" + serverAppInfo + '\''
                + ", extraParams='" + extraParams + '\''
                + ", chargeService='" + chargeService + '\''
                + '}';
    }
}
