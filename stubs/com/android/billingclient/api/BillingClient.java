/*
 * Fakes the Play Billing client over StandInPlay's in-memory store, and reduces the library's
 * service connection to a ready flag that startConnection sets and endConnection clears.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Google Play Billing's BillingClient (Play Billing Library 8; the members called).
 * The store behind it is StandInPlay: products from its catalog, and no purchase completes (the
 * purchase sheet closes unpaid) unless a test has put a paying player there. Answers reach their
 * listeners on the main thread, as the library's do; calls before the connection is set up, or
 * after it ended, answer SERVICE_DISCONNECTED.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The params are ignored, and build() checks neither them nor a missing listener, whereas
         * the library's build() throws IllegalArgumentException when pending purchases are not
         * enabled or no purchases listener is set.
         */
        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private BillingResult disconnected() {
        return ready ? null : result(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service disconnected");
    }

    /**
     * Always reports OK, and onBillingServiceDisconnected is never called here, whereas the
     * library calls it when its connection to Play drops.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        ready = true;
        main.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    /** The catalog's products among those asked for, of the type asked for. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener l) {
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            ProductDetails details = StandInPlay.product(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        BillingResult result = disconnected();
        final BillingResult answer = result != null ? result : found.isEmpty()
                ? result(BillingResponseCode.ITEM_UNAVAILABLE, "No product details found") : result(BillingResponseCode.OK, "");
        main.post(() -> l.onProductDetailsResponse(answer, new QueryProductDetailsResult(found)));
    }

    /**
     * Shows the purchase sheet for the first product; its outcome reaches the purchases listener:
     * ITEM_ALREADY_OWNED while an earlier purchase of it is unconsumed, USER_CANCELED when no one
     * pays, else OK with the new purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        BillingResult result = disconnected();
        if (result != null) {
            return result;
        }
        // Only the first product is used; the offer token and the activity are ignored.
        final BillingFlowParams.ProductDetailsParams product = params.products.get(0);
        final String packageName = context.getPackageName();
        main.post(() -> {
            BillingResult outcome;
            List<Purchase> purchases = null;
            if (StandInPlay.owns(product.productDetails.getProductId())) {
                outcome = result(BillingResponseCode.ITEM_ALREADY_OWNED, "Item is already owned.");
            } else {
                Purchase purchase = StandInPlay.buy(packageName, product.productDetails,
                        params.obfuscatedAccountId, params.obfuscatedProfileId);
                outcome = purchase == null ? result(BillingResponseCode.USER_CANCELED, "User canceled the purchase.")
                        : result(BillingResponseCode.OK, "");
                purchases = purchase == null ? null : Collections.singletonList(purchase);
            }
            listener.onPurchasesUpdated(outcome, purchases);
        });
        return result(BillingResponseCode.OK, "");
    }

    /** The account's unconsumed purchases of that type. */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener l) {
        BillingResult result = disconnected();
        final BillingResult answer = result != null ? result : result(BillingResponseCode.OK, "");
        final List<Purchase> owned = result != null ? Collections.emptyList() : StandInPlay.owned(params.productType);
        main.post(() -> l.onQueryPurchasesResponse(answer, owned));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener l) {
        BillingResult result = disconnected();
        final BillingResult answer = result != null ? result : StandInPlay.consume(params.purchaseToken)
                ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.ITEM_NOT_OWNED, "Item is not owned.");
        main.post(() -> l.onConsumeResponse(answer, params.purchaseToken));
    }

    /** The Play account's country: the device's region here. */
    public void getBillingConfigAsync(GetBillingConfigParams params, final BillingConfigResponseListener l) {
        final String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        BillingResult result = disconnected();
        final BillingResult answer = result != null ? result : country.isEmpty()
                ? result(BillingResponseCode.ERROR, "No country for this account") : result(BillingResponseCode.OK, "");
        main.post(() -> l.onBillingConfigResponse(answer,
                answer.getResponseCode() == BillingResponseCode.OK ? new BillingConfig(country) : null));
    }
}
