package com.appsflyer;

import android.text.TextUtils;

/** Stand-in for AppsFlyer's AFAdRevenueData: one ad's revenue. */
public class AFAdRevenueData {
    final String monetizationNetwork;
    final MediationNetwork mediationNetwork;
    final String currencyIso4217Code;
    final double revenue;

    public AFAdRevenueData(String monetizationNetwork, MediationNetwork mediationNetwork, String currencyIso4217Code, double revenue) {
        this.monetizationNetwork = monetizationNetwork;
        this.mediationNetwork = mediationNetwork;
        this.currencyIso4217Code = currencyIso4217Code;
        this.revenue = revenue;
    }

    /** Networks named, a three-letter currency code, a finite revenue. */
    public boolean areAllFieldsValid() {
        return !TextUtils.isEmpty(monetizationNetwork) && mediationNetwork != null
                && currencyIso4217Code != null && currencyIso4217Code.matches("[A-Za-z]{3}")
                && !Double.isNaN(revenue) && !Double.isInfinite(revenue);
    }

    @Override
    public String toString() {
        return "AFAdRevenueData{" + monetizationNetwork + ", " + mediationNetwork + ", " + currencyIso4217Code + ", " + revenue + "}";
    }
}
