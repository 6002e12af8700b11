package com.applovin.sdk;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Stand-in for AppLovin MAX's AppLovinPrivacySettings: keeps the binary flags, and reads Google's
 * additional consent string (IABTCF_AddtlConsent, "2~id.id~dv.…") that a CMP stores.
 */
public class AppLovinPrivacySettings {
    private static volatile Boolean sHasUserConsent;
    private static volatile Boolean sDoNotSell;

    public static void setHasUserConsent(boolean hasUserConsent) {
        sHasUserConsent = hasUserConsent;
        System.out.println("applovin: hasUserConsent=" + hasUserConsent);
    }

    public static void setDoNotSell(boolean doNotSell) {
        sDoNotSell = doNotSell;
        System.out.println("applovin: doNotSell=" + doNotSell);
    }

    /** The flags as set, or null when never set. */
    public static Boolean hasUserConsent() {
        return sHasUserConsent;
    }

    public static Boolean isDoNotSell() {
        return sDoNotSell;
    }

    /** True or false for an ad tech provider listed in the stored AC string, null without one. */
    public static Boolean getAdditionalConsentStatus(int atpId) {
        Context context = AppLovinSdk.applicationContext();
        if (context == null) {
            return null;
        }
        String ac = PreferenceManager.getDefaultSharedPreferences(context).getString("IABTCF_AddtlConsent", null);
        if (ac == null || !ac.startsWith("2~")) {
            return null;
        }
        String[] parts = ac.split("~");
        if (parts.length > 1) {
            for (String id : parts[1].split("\\.")) {
                if (id.equals(String.valueOf(atpId))) {
                    return true;
                }
            }
        }
        return false;
    }
}
