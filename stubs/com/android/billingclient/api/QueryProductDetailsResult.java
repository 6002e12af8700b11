package com.android.billingclient.api;

import java.util.List;

/** Stand-in for Google Play Billing's QueryProductDetailsResult (the members called). */
public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        this.productDetailsList = productDetailsList;
    }

    /** The products found; those Play does not sell are left out. */
    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }
}
