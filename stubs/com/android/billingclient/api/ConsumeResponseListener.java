package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's ConsumeResponseListener (the members called).
 * Hears a consume.
 */
public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
