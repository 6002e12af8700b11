/*
 * Captures an order when Play's purchase sheet is about to open: the order details come from the
 * pay request and the price from Play's product details, so later code can match the payment to
 * them. Both public constructors go through the private one; only the subscription one sets subs
 * and the payment fields, which otherwise stay false or null. purchaseData and signature stay null
 * until their setters are called.
 */
package com.alritra.gamecenter.android.third.hwgoogleplay;

import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.event.data.PayEventData;
import com.android.billingclient.api.ProductDetails;

/**
 * An order sent to Play, as the purchase caches keep it (Gson, by field): who ordered what for
 * which game and platform order, the price Play showed, and once paid the purchase's JSON and its
 * encoded signature.
 */
public class CachePurchase {
    /**
     * The player's uid at the time the order was made, read from SDKWrapper.
     */
    private String userId;
    private String prodId;
    private String prodCount;
    private String prodName;
    /**
     * The game's own price text for the product, apart from Play's skuPrice.
     */
    private String prodPrice;
    private String gameId;
    private String developerPayload;
    private String platformOrderId;
    private String orderTrackId;
    private String skuPrice;
    private String skuPriceCode;
    /**
     * Micros as text, where 1000000 is one unit of the currency: 1990000 stands for a price of
     * 1.99.
     */
    private String priceAmountMicros;
    private boolean subs;
    private String paymentMode;
    private String recurrenceMode;
    private String billingCycleCount;
    private String purchaseData;
    private String signature;

    /**
     * req must carry productInfo and payReq; orderInfo may be null, which leaves platformOrderId
     * null.
     */
    private CachePurchase(PayEventData.PayData req, String price, String currency, long micros) {
        userId = SDKWrapper.getInstance().getUid();
        prodId = req.productInfo.prodId;
        prodCount = String.valueOf(req.productInfo.prodCount);
        prodName = req.productInfo.prodName;
        prodPrice = req.productInfo.prodPrice;
        gameId = req.payReq.gameId;
        developerPayload = req.payReq.appInfo;
        platformOrderId = req.orderInfo == null ? null : req.orderInfo.platformOrderId;
        orderTrackId = Utils.getOrderTrackId(req);
        skuPrice = price;
        skuPriceCode = currency;
        priceAmountMicros = String.valueOf(micros);
    }

    /** A one-time product's order. */
    public CachePurchase(PayEventData.PayData req, ProductDetails.OneTimePurchaseOfferDetails offer) {
        this(req, offer.getFormattedPrice(), offer.getPriceCurrencyCode(), offer.getPriceAmountMicros());
    }

    /** A subscription's order, priced by its offer's first phase (free, a one-off payment, or recurring). */
    public CachePurchase(PayEventData.PayData req, ProductDetails.PricingPhase first) {
        this(req, first.getFormattedPrice(), first.getPriceCurrencyCode(), first.getPriceAmountMicros());
        subs = true;
        // Zero micros makes the phase a free trial whatever its recurrence mode; otherwise mode 3
        // gives pay_up_front and any other mode pay_as_you_go. For example 0 with mode 3 gives
        // free_trial, and 4990000 with mode 3 gives pay_up_front.
        paymentMode = first.getPriceAmountMicros() == 0 ? "free_trial"
                : first.getRecurrenceMode() == 3 ? "pay_up_front" : "pay_as_you_go";
        recurrenceMode = String.valueOf(first.getRecurrenceMode());
        billingCycleCount = String.valueOf(first.getBillingCycleCount());
    }

    public String getUserId() {
        return userId;
    }

    public String getProdId() {
        return prodId;
    }

    public String getProdCount() {
        return prodCount;
    }

    public String getProdName() {
        return prodName;
    }

    /**
     * The getter's name differs from its field: it returns prodPrice, the game's price, not Play's
     * skuPrice.
     */
    public String getProPrice() {
        return prodPrice;
    }

    public String getGameId() {
        return gameId;
    }

    /** The game's order id. */
    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getPlatformOrderId() {
        return platformOrderId;
    }

    public String getOrderTrackId() {
        return orderTrackId;
    }

    public String getSkuPrice() {
        return skuPrice;
    }

    public String getSkuPriceCode() {
        return skuPriceCode;
    }

    public String getPriceAmountMicros() {
        return priceAmountMicros;
    }

    public boolean isSubs() {
        return subs;
    }

    public String getPaymentMode() {
        return paymentMode;
    }

    public String getRecurrenceMode() {
        return recurrenceMode;
    }

    public String getBillingCycleCount() {
        return billingCycleCount;
    }

    public String getPurchaseData() {
        return purchaseData;
    }

    public void setPurchaseData(String purchaseData) {
        this.purchaseData = purchaseData;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
