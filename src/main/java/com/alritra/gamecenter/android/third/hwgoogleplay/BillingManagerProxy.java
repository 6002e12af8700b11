/*
 * Turns the server's billing points into Play product queries and purchases, for one-time products
 * here and, through BillingManagerSubsProxy, for subscriptions: queryAll and start take a subs
 * flag that picks the product type. queryAll hands its map and list to a Details callback that
 * stores them in static fields, so they stay until the next successful query replaces them. start
 * queries a single product, records the order, then calls BillingManager.launchBillingFlow, whose
 * outcome arrives through the manager's listener rather than here.
 */
package com.alritra.gamecenter.android.third.hwgoogleplay;

import android.text.TextUtils;

import com.alritra.gamecenter.android.third.HwGooglePlay;
import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.event.data.PayEventData;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ProductDetails;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The one-time products' side of Play: the details of every product the server's billing points
 * name (kept here for the pay flow and the game's SKU list), and a purchase: the product's details,
 * the order kept in SP1 by Google product id, then Play's purchase sheet. The subscriptions' side
 * (BillingManagerSubsProxy) works the same way.
 */
public class BillingManagerProxy {
    /** By Google product id. */
    public static Map<String, ProductDetails> productDetailsMap;
    /**
     * Our ids' SKU entries from the last successful one-time query, in billingMap's iteration
     * order; null until one succeeds.
     */
    public static List<OurSkuDetails> ourSkuDetailsList;

    public static class QueryGoogleProductDetailsListParam {
        public BillingManager billingManager;
        public Map<String, String> billingMap;
        public int requestCode;
        public String payType;
        public SDKCallBack.Extend callback;
    }

    /**
     * Fields of one purchase; callback hears only whether the product query worked, and the
     * payment's outcome comes later through BillingManager's listener.
     */
    public static class StartInAppGooglePlayParam {
        public PayEventData.PayData req;
        public String googleProdId;
        public BillingManager billingManager;
        public SampleCallback callback;

        public interface SampleCallback {
            void onQueryProductDetailsSucc();

            void onQueryProductDetailsFail(String errMsg);
        }
    }

    /**
     * Receives a successful query's product map and SKU list, so each side keeps them in its own
     * static fields.
     */
    interface Details {
        void on(Map<String, ProductDetails> details, List<OurSkuDetails> list);
    }

    public static void queryGoogleProductDetailsList(QueryGoogleProductDetailsListParam param) {
        // A failed query never calls this, so the fields keep their previous values; only a
        // successful answer replaces both.
        queryAll(param.billingManager, false, param.billingMap, param.requestCode, param.callback, (details, list) -> {
            productDetailsMap = details;
            ourSkuDetailsList = list;
        });
    }

    /**
     * The details of billingMap's products (our id to Google id): kept through details, and with
     * a callback (the game's SKU list: a failed connection answers it through code 1117) cb(0, the
     * list as JSON) or cb(1, why). Products Play does not sell are left out.
     */
    static void queryAll(BillingManager billingManager, final boolean subs, final Map<String, String> billingMap,
                         final int requestCode, final SDKCallBack.Extend cb, final Details details) {
        // A null or empty map ends here without asking Play; with a callback it answers cb(1, "no
        // billing point").
        if (billingMap == null || billingMap.isEmpty()) {
            GAReporter.reportQuerySkuDetailsFail(subs, requestCode, null, null, "no billing point", null, null);
            if (cb != null) {
                cb.callback(1, "no billing point");
            }
            return;
        }
        // Duplicate Google ids are asked for once, in first-seen order: {a: g1, b: g1, c: g2}
        // queries [g1, g2].
        final List<String> skus = new ArrayList<>(new LinkedHashSet<>(billingMap.values()));
        billingManager.queryProductDetails(subs ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP, skus,
                cb != null ? 1117 : requestCode, (result, found) -> {
                    if (result.getResponseCode() != BillingResponseCode.OK) {
                        GAReporter.reportQuerySkuDetailsFail(subs, requestCode, result.getDebugMessage(),
                                String.valueOf(result.getResponseCode()), null, null, null);
                        if (cb != null) {
                            cb.callback(1, "code:" + result.getResponseCode() + ",msg:" + result.getDebugMessage());
                        }
                        return;
                    }
                    // Play's answer is keyed by Google product id, so the order in which Play
                    // returned the products is not kept.
                    Map<String, ProductDetails> map = new HashMap<>();
                    for (ProductDetails product : found.getProductDetailsList()) {
                        map.put(product.getProductId(), product);
                    }
                    List<OurSkuDetails> list = new ArrayList<>();
                    // Each of our ids whose Google id came back adds the entries of
                    // OurSkuDetails.of; with {a: g1, b: g1} both a and b get entries built from
                    // the same g1 details.
                    for (Map.Entry<String, String> point : billingMap.entrySet()) {
                        if (map.containsKey(point.getValue())) {
                            list.addAll(OurSkuDetails.of(point.getKey(), map.get(point.getValue())));
                        }
                    }
                    details.on(map, list);
                    // Reports how many products Play returned against how many distinct ids were
                    // asked, e.g. "2" of "3" when Play does not know one id.
                    GAReporter.reportQuerySkuDetailsSucc(subs, requestCode, String.valueOf(map.size()), String.valueOf(skus.size()));
                    if (cb != null) {
                        cb.callback(0, new Gson().toJson(list));
                    }
                });
    }

    public static void startInAppGooglePlay(StartInAppGooglePlayParam param) {
        start(param.billingManager, false, param.req, param.googleProdId, param.callback);
    }

    /**
     * A purchase of sku: its details (and for a subscription the offer of req's offerToken), then
     * the order in SP1 and Play's sheet with the player's uid and the order id (the platform's,
     * else the game's) as obfuscated ids. A product (or offer) Play does not sell fails the pay.
     */
    static void start(final BillingManager billingManager, final boolean subs, final PayEventData.PayData req,
                      final String sku, final StartInAppGooglePlayParam.SampleCallback callback) {
        GAReporter.reportGetBillingPointByChannelStart(subs, req, sku);
        billingManager.queryProductDetails(subs ? BillingClient.ProductType.SUBS : BillingClient.ProductType.INAPP,
                Collections.singletonList(sku), 1111, (result, found) -> {
                    List<ProductDetails> list = found.getProductDetailsList();
                    // The product counts as found only with an OK code and a non-empty list, and
                    // only the first entry is used.
                    ProductDetails product = result.getResponseCode() == BillingResponseCode.OK && !list.isEmpty()
                            ? list.get(0) : null;
                    // For a subscription the offer must match req.payReq.offerToken exactly;
                    // one-time products skip this and keep a null offer.
                    ProductDetails.SubscriptionOfferDetails offer = product != null && subs
                            ? offer(product, req.payReq.offerToken) : null;
                    if (product == null || subs && offer == null) {
                        // The message gives Play's code when the product is missing, and the token
                        // and sku when only the offer is missing.
                        String msg = product == null ? "code:" + result.getResponseCode() + ",msg:" + result.getDebugMessage()
                                : "no offer " + req.payReq.offerToken + " of " + sku;
                        GAReporter.reportGetBillingPointByChannelFail(subs, req, sku, msg, String.valueOf(result.getResponseCode()));
                        callback.onQueryProductDetailsFail(msg);
                        return;
                    }
                    GAReporter.reportGetBillingPointByChannelSucc(subs, req, sku, product.toString());
                    // The caller hears success before the order is recorded and the sheet is
                    // launched.
                    callback.onQueryProductDetailsSucc();
                    // A subscription's order is priced by its offer's first pricing phase, a
                    // one-time order by its purchase offer; the whole purchase map then goes as
                    // JSON to savePurchaseCache with code 1111.
                    HwGooglePlay.inventory.addPurchase(sku, subs
                            ? new CachePurchase(req, offer.getPricingPhases().getPricingPhaseList().get(0))
                            : new CachePurchase(req, product.getOneTimePurchaseOfferDetails()));
                    HwGooglePlay.savePurchaseCache("", new Gson().toJson(HwGooglePlay.inventory.getmPurchaseMap()), 1111, subs);
                    BillingFlowParams.ProductDetailsParams.Builder item =
                            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(product);
                    if (subs) {
                        // The offer token tells Play which subscription offer the sheet sells;
                        // one-time products set none.
                        item.setOfferToken(offer.getOfferToken());
                    }
                    // The platform order id is used when present and non-empty, else the game's
                    // appInfo: an empty platformOrderId falls back to appInfo.
                    String orderId = req.orderInfo != null && !TextUtils.isEmpty(req.orderInfo.platformOrderId)
                            ? req.orderInfo.platformOrderId : req.payReq.appInfo;
                    GAReporter.reportRequestChannelPayStart(subs, req, sku, product.toString(), "");
                    // Both ids pass through Utils.encode before going to Play, and this call's
                    // result is not seen here.
                    billingManager.launchBillingFlow(BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(Collections.singletonList(item.build()))
                            .setObfuscatedAccountId(Utils.encode(SDKWrapper.getInstance().getUid()))
                            .setObfuscatedProfileId(Utils.encode(orderId)).build());
                });
    }

    /**
     * Linear search for the first offer whose token equals offerToken; a null token or a product
     * without offers gives null.
     */
    private static ProductDetails.SubscriptionOfferDetails offer(ProductDetails product, String offerToken) {
        List<ProductDetails.SubscriptionOfferDetails> offers = product.getSubscriptionOfferDetails();
        for (int i = 0; offers != null && i < offers.size(); i++) {
            if (offers.get(i).getOfferToken().equals(offerToken)) {
                return offers.get(i);
            }
        }
        return null;
    }
}
