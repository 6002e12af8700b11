/*
 * Gives subscriptions their own entry points and static storage while reusing
 * BillingManagerProxy's query and purchase code with subs set to true, so products are queried as
 * SUBS and each purchase must name an offer.
 */
package com.alritra.gamecenter.android.third.hwgoogleplay;

import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.event.data.PayEventData;
import com.android.billingclient.api.ProductDetails;

import java.util.List;
import java.util.Map;

/** The subscriptions' side of Play, as BillingManagerProxy is the one-time products'. */
public class BillingManagerSubsProxy {
    /** By Google product id. */
    public static Map<String, ProductDetails> subsProductDetailsMap;
    /**
     * Our ids' subscription SKU entries from the last successful query; null until one succeeds.
     */
    public static List<OurSkuDetails> ourSubsSkuDetailsList;

    public static class QueryGoogleProductDetailsListParam {
        public BillingManager billingManager;
        public Map<String, String> subsBillingMap;
        public int requestCode;
        public String subsPayType;
        public SDKCallBack.Extend callback;
    }

    public static class StartSubsGooglePlayParam {
        public PayEventData.PayData req;
        public String googleProdId;
        public BillingManager billingManager;
        public BillingManagerProxy.StartInAppGooglePlayParam.SampleCallback callback;
    }

    public static void queryGoogleProductDetailsList(QueryGoogleProductDetailsListParam param) {
        // Results go to this class's fields, leaving the one-time products' fields in
        // BillingManagerProxy alone.
        BillingManagerProxy.queryAll(param.billingManager, true, param.subsBillingMap, param.requestCode, param.callback,
                (details, list) -> {
                    subsProductDetailsMap = details;
                    ourSubsSkuDetailsList = list;
                });
    }

    /** Pays req's offer (payReq.offerToken) of the subscription googleProdId. */
    public static void startSubsGooglePlay(StartSubsGooglePlayParam param) {
        BillingManagerProxy.start(param.billingManager, true, param.req, param.googleProdId, param.callback);
    }
}
