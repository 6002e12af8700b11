/*
 * Single-method callback with no arguments and no result, for custom consent.
 */
package com.garlelio.sdk.consent;

public interface CustomConsentListener {
    /**
     * Called when custom consent is required.
     */
    void onCustomConsentRequired();
}
