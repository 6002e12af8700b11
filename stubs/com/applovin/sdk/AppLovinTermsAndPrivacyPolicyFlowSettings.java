package com.applovin.sdk;

import android.net.Uri;

/** Stand-in for AppLovin MAX's terms and privacy policy flow settings: keeps what the app sets. */
public class AppLovinTermsAndPrivacyPolicyFlowSettings {
    volatile boolean enabled;
    volatile Uri privacyPolicyUri;
    volatile Uri termsOfServiceUri;
    volatile boolean showAlertInGdpr;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPrivacyPolicyUri(Uri uri) {
        privacyPolicyUri = uri;
    }

    public void setTermsOfServiceUri(Uri uri) {
        termsOfServiceUri = uri;
    }

    public void setShowTermsAndPrivacyPolicyAlertInGdpr(boolean show) {
        showAlertInGdpr = show;
    }
}
