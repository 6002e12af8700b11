package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for Google Play Billing's ProductDetails (the members called): one product of the
 * stand-in store's catalog (StandInPlay), prices formatted for the device's locale.
 */
public final class ProductDetails {
    private final JSONObject entry;

    ProductDetails(JSONObject entry) {
        this.entry = entry;
    }

    public String getProductId() {
        return entry.optString("productId");
    }

    /** BillingClient.ProductType.INAPP or SUBS. */
    public String getProductType() {
        return entry.optString("type");
    }

    public String getTitle() {
        return entry.optString("title");
    }

    public String getDescription() {
        return entry.optString("description");
    }

    /** A one-time product's price; null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return BillingClient.ProductType.INAPP.equals(getProductType()) ? new OneTimePurchaseOfferDetails(entry) : null;
    }

    /** A subscription's offers (one a base plan or offer); null for a one-time product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        JSONArray offers = entry.optJSONArray("offers");
        if (!BillingClient.ProductType.SUBS.equals(getProductType()) || offers == null) {
            return null;
        }
        List<SubscriptionOfferDetails> list = new ArrayList<>();
        for (int i = 0; i < offers.length(); i++) {
            list.add(new SubscriptionOfferDetails(offers.optJSONObject(i)));
        }
        return list;
    }

    @Override
    public String toString() {
        return "ProductDetails{jsonString='" + entry + "'}";
    }

    /**
     * Formats on the device with the default locale's currency format from the micros and currency
     * code; Play Billing's getFormattedPrice instead returns the formatted string Play sends.
     */
    static String format(long micros, String currency) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setCurrency(Currency.getInstance(currency));
        return format.format(BigDecimal.valueOf(micros, 6));
    }

    public static final class OneTimePurchaseOfferDetails {
        private final JSONObject price;

        OneTimePurchaseOfferDetails(JSONObject price) {
            this.price = price;
        }

        public String getFormattedPrice() {
            return format(getPriceAmountMicros(), getPriceCurrencyCode());
        }

        public long getPriceAmountMicros() {
            return price.optLong("priceMicros");
        }

        public String getPriceCurrencyCode() {
            return price.optString("currency");
        }
    }

    public static final class SubscriptionOfferDetails {
        private final JSONObject offer;

        SubscriptionOfferDetails(JSONObject offer) {
            this.offer = offer;
        }

        public String getOfferToken() {
            return offer.optString("offerToken");
        }

        public String getBasePlanId() {
            return offer.optString("basePlanId");
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(offer.optJSONArray("phases"));
        }
    }

    public static final class PricingPhases {
        private final JSONArray phases;

        PricingPhases(JSONArray phases) {
            this.phases = phases == null ? new JSONArray() : phases;
        }

        /** In the order the subscriber pays them, e.g. a free trial, then the base plan. */
        public List<PricingPhase> getPricingPhaseList() {
            List<PricingPhase> list = new ArrayList<>();
            for (int i = 0; i < phases.length(); i++) {
                list.add(new PricingPhase(phases.optJSONObject(i)));
            }
            return list;
        }
    }

    public static final class PricingPhase {
        private final JSONObject phase;

        PricingPhase(JSONObject phase) {
            this.phase = phase;
        }

        public String getFormattedPrice() {
            return format(getPriceAmountMicros(), getPriceCurrencyCode());
        }

        public long getPriceAmountMicros() {
            return phase.optLong("priceMicros");
        }

        public String getPriceCurrencyCode() {
            return phase.optString("currency");
        }

        /** ISO 8601, e.g. P1M. */
        public String getBillingPeriod() {
            return phase.optString("billingPeriod");
        }

        public int getBillingCycleCount() {
            return phase.optInt("billingCycleCount");
        }

        /** 1 infinite, 2 finite, 3 non-recurring (ProductDetails.RecurrenceMode). */
        public int getRecurrenceMode() {
            return phase.optInt("recurrenceMode");
        }
    }
}
