package com.android.billingclient.api;

/**
 * Stand-in for Google Play Billing's BillingResult (the members called): a response code, its
 * debug message, and for a purchase flow a sub-response code (0: none).
 */
public final class BillingResult {
    private int responseCode;
    private String debugMessage = "";
    private int subResponseCode;

    public static Builder newBuilder() {
        return new Builder();
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    public int getOnPurchasesUpdatedSubResponseCode() {
        return subResponseCode;
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
    }

    public static final class Builder {
        private final BillingResult result = new BillingResult();

        public Builder setResponseCode(int responseCode) {
            result.responseCode = responseCode;
            return this;
        }

        public Builder setDebugMessage(String debugMessage) {
            result.debugMessage = debugMessage;
            return this;
        }

        public BillingResult build() {
            return result;
        }
    }
}
