package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's PurchasesResponseListener (the members called).
 * Hears a query of the purchases the account owns.
 */
public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, java.util.List<Purchase> purchases);
}
