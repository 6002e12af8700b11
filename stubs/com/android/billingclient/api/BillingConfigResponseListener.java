package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's BillingConfigResponseListener (the members called).
 * Hears the billing config.
 */
public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
