/*
 * Wraps one BillingClient per activity and funnels each request through execute, which runs it at
 * once while connected and otherwise connects first. connected is set on a good setup and cleared
 * on a service disconnect or destroy, so the next request reconnects. Play's purchase results
 * arrive at onPurchasesUpdated and are passed on to the listener unchanged. Each connection
 * attempt is reported to GAReporter under its request's code, which is -1 for consumes.
 */
package com.alritra.gamecenter.android.third.hwgoogleplay;

import android.app.Activity;

import com.alritra.gamesdk.api.SDKCallBack;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the Play Billing client of an activity. Each call runs once the client is connected (it
 * connects first when it is not); when the connection fails, the call's failure goes to the
 * listener as the call's own answer would, or (for the pay flow's and the SKU commands' codes)
 * to onBillingSetupFinished with the request code.
 */
public class BillingManager implements PurchasesUpdatedListener {
    /** Code of the store country request (GA scene only). */
    private static final int COUNTRY = 1116;
    private final Activity activity;
    private final BillingUpdatesListener listener;
    private final BillingClient billingClient;
    /**
     * Read by callers and written from billing callbacks and destroy; volatile makes each write
     * visible to later reads on any thread.
     */
    private volatile boolean connected;

    public interface BillingUpdatesListener {
        void onBillingSetupFinished(BillingResult billingResult, int requestCode);

        void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);

        void onConsumeFinished(String token, BillingResult billingResult, String channelOrderId, String action,
                               Purchase purchase, String platformOrderId);

        void onQueryPurchasesFinished(BillingResult billingResult, List<Purchase> purchases, int requestCode);
    }

    /**
     * Runs when a request's connection fails, so each request can answer through its own listener
     * method.
     */
    private interface Failure {
        void on(BillingResult result);
    }

    public BillingManager(Activity activity, BillingUpdatesListener listener) {
        this.activity = activity;
        this.listener = listener;
        // Pending purchases of one-time products are enabled; the client is built once and reused
        // across reconnects.
        billingClient = BillingClient.newBuilder(activity).setListener(this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()).build();
    }

    public void startServiceConnection() {
        // An empty request: connecting is the whole job, and only a failure is reported, to
        // onBillingSetupFinished with 1113.
        execute(1113, () -> {
        }, result -> listener.onBillingSetupFinished(result, 1113));
    }

    private void execute(final int requestCode, final Runnable request, final Failure failure) {
        // Two calls made while disconnected each call startConnection, and each runs its own
        // request when its own setup succeeds.
        if (connected) {
            request.run();
            return;
        }
        GAReporter.reportGooglePayConnectStart(requestCode);
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() == BillingResponseCode.OK) {
                    connected = true;
                    GAReporter.reportGooglePayConnectSucc(requestCode);
                    request.run();
                } else {
                    GAReporter.reportGooglePayConnectFail(requestCode, result.getDebugMessage(),
                            String.valueOf(result.getResponseCode()));
                    failure.on(result);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only the flag is cleared; nothing is retried here, and the next request
                // reconnects.
                connected = false;
            }
        });
    }

    /** Play's details of the products (of one type); a failed connection ends requestCode's request. */
    public void queryProductDetails(final String productType, List<String> productIds, final int requestCode,
                                    final ProductDetailsResponseListener l) {
        // The product list is built before connecting, so the request only sends it; an empty id
        // list goes to Play as it is.
        final List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(productType).build());
        }
        execute(requestCode, () -> billingClient.queryProductDetailsAsync(
                        QueryProductDetailsParams.newBuilder().setProductList(products).build(), l),
                result -> listener.onBillingSetupFinished(result, requestCode));
    }

    /** Play's purchase sheet; its outcome (or a launch that failed) goes to onPurchasesUpdated. */
    public void launchBillingFlow(final BillingFlowParams params) {
        execute(1112, () -> {
            // launchBillingFlow only tells whether the sheet could open; when it could not, that
            // result goes out as a purchase update with null purchases, so the caller hears one
            // answer either way.
            BillingResult result = billingClient.launchBillingFlow(activity, params);
            if (result.getResponseCode() != BillingResponseCode.OK) {
                listener.onPurchasesUpdated(result, null);
            }
        }, result -> listener.onBillingSetupFinished(result, 1112));
    }

    /** The account's unconsumed one-time purchases. */
    public void queryPurchases(final int requestCode) {
        GAReporter.reportCheckPurchasedListStart(requestCode);
        // Only INAPP purchases are queried here; subscriptions are not fetched.
        execute(requestCode, () -> billingClient.queryPurchasesAsync(
                        QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                        (result, purchases) -> listener.onQueryPurchasesFinished(result, purchases, requestCode)),
                result -> listener.onQueryPurchasesFinished(result, null, requestCode));
    }

    public void consumeAsync(final String purchaseToken, final String platformOrderId, final String channelOrderId,
                             final Purchase purchase, final String action) {
        GAReporter.reportConsumeBillStart(purchase, channelOrderId, action);
        // A connection failure answers onConsumeFinished with the token the caller gave, as a
        // finished consume would.
        execute(-1, () -> billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build(),
                        (result, token) -> listener.onConsumeFinished(token, result, channelOrderId, action, purchase,
                                platformOrderId)),
                result -> listener.onConsumeFinished(purchaseToken, result, channelOrderId, action, purchase,
                        platformOrderId));
    }

    /** The Play account's country: cb(0, its ISO code), else cb(1, why). */
    public void getCountryCodeFromGoogle(final SDKCallBack.Extend cb) {
        execute(COUNTRY, () -> billingClient.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(),
                (result, config) -> {
                    // A null config with an OK code still counts as a failure, giving a message
                    // such as "code:0,msg:".
                    if (result.getResponseCode() == BillingResponseCode.OK && config != null) {
                        cb.callback(0, config.getCountryCode());
                    } else {
                        cb.callback(1, "code:" + result.getResponseCode() + ",msg:" + result.getDebugMessage());
                    }
                }), result -> cb.callback(1, "code:" + result.getResponseCode() + ",msg:" + result.getDebugMessage()));
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        listener.onPurchasesUpdated(billingResult, purchases);
    }

    public void destroy() {
        // The flag is cleared first, so a request made after destroy starts a new connection
        // instead of running on the ended one.
        connected = false;
        billingClient.endConnection();
    }
}
