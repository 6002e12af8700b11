package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's PurchasesUpdatedListener (the members called).
 * Hears the purchases a purchase flow ends with.
 */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, java.util.List<Purchase> purchases);
}
