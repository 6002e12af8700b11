package com.garlelio.sdk.consent;

import android.net.Uri;

/** MAX runs consent with its terms and privacy policy flow; either link may be null. */
public class MaxConsentConfig implements ConsentProviderConfig {
    public final Uri privacyPolicyUri;
    public final Uri termsOfServiceUri;

    public MaxConsentConfig(Uri privacyPolicyUri, Uri termsOfServiceUri) {
        this.privacyPolicyUri = privacyPolicyUri;
        this.termsOfServiceUri = termsOfServiceUri;
    }
}
