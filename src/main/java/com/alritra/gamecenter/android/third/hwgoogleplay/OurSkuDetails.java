package com.alritra.gamecenter.android.third.hwgoogleplay;

import com.android.billingclient.api.ProductDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * A product as the game gets it (Gson, by field): our product id, Play's product id (sku) and
 * what Play shows of it. A subscription gives one entry per offer, with its token (which the
 * game pays with) and the price and period of its recurring phase.
 */
public class OurSkuDetails {
    private String ourProductId;
    private String sku;
    private String type;
    private String title;
    private String description;
    private String price;
    private long priceAmountMicros;
    private String priceCurrencyCode;
    private String basePlanId;
    private String offerToken;
    private String billingPeriod;

    private OurSkuDetails(String ourProductId, ProductDetails details) {
        this.ourProductId = ourProductId;
        sku = details.getProductId();
        type = details.getProductType();
        title = details.getTitle();
        description = details.getDescription();
    }

    /** The product's entries: one for a one-time product, one per offer for a subscription. */
    static List<OurSkuDetails> of(String ourProductId, ProductDetails details) {
        List<OurSkuDetails> list = new ArrayList<>();
        ProductDetails.OneTimePurchaseOfferDetails oneTime = details.getOneTimePurchaseOfferDetails();
        if (oneTime != null) {
            OurSkuDetails sku = new OurSkuDetails(ourProductId, details);
            sku.price = oneTime.getFormattedPrice();
            sku.priceAmountMicros = oneTime.getPriceAmountMicros();
            sku.priceCurrencyCode = oneTime.getPriceCurrencyCode();
            list.add(sku);
        }
        List<ProductDetails.SubscriptionOfferDetails> offers = details.getSubscriptionOfferDetails();
        for (int i = 0; offers != null && i < offers.size(); i++) {
            List<ProductDetails.PricingPhase> phases = offers.get(i).getPricingPhases().getPricingPhaseList();
            ProductDetails.PricingPhase recurring = phases.get(phases.size() - 1);
            OurSkuDetails sku = new OurSkuDetails(ourProductId, details);
            sku.basePlanId = offers.get(i).getBasePlanId();
            sku.offerToken = offers.get(i).getOfferToken();
            sku.price = recurring.getFormattedPrice();
            sku.priceAmountMicros = recurring.getPriceAmountMicros();
            sku.priceCurrencyCode = recurring.getPriceCurrencyCode();
            sku.billingPeriod = recurring.getBillingPeriod();
            list.add(sku);
        }
        return list;
    }

    public String getOurProductId() {
        return ourProductId;
    }

    public String getSku() {
        return sku;
    }
}
