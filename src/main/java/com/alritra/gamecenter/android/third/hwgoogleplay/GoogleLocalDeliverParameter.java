package com.alritra.gamecenter.android.third.hwgoogleplay;

import com.google.gson.Gson;

/**
 * What the game's local delivery listener gets of a verified purchase: the order (our product,
 * count, game and platform order ids, user), Play's side (sku, price, purchase token, Google
 * order id) and how it came (action verify or redelivery, userPath sp2, sp1 or current).
 */
public class GoogleLocalDeliverParameter {
    public String userId;
    public String prodId;
    public String prodCount;
    public String prodOrderId;
    public String platformOrderId;
    public String prodName;
    public String prodPrice;
    public String gameId;
    public String action;
    public String skuPrice;
    public String skuPriceCode;
    public String priceAmountMicros;
    public String accountId;
    public String userPath;
    public String purchaseToken;
    public String channelOrderId;
    public String orderTrackId;
    public String skuId;

    /** The fields by their names; those not set are left out. */
    public String getJsonString() {
        return new Gson().toJson(this);
    }
}
