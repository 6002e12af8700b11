package com.google.android.ump;

import android.app.Activity;

/** Stand-in for Google UMP's ConsentForm (see UserMessagingPlatform). */
public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError error);
    }

    void show(Activity activity, OnConsentFormDismissedListener listener);
}
