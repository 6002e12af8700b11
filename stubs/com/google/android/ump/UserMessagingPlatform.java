package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for Google's User Messaging Platform. Consent is required where the GDPR applies (the
 * device's country is in the EEA, the UK or Switzerland; the real UMP asks Google's servers) until
 * the user has made a choice. The form plays a user who accepts everything: it stores the TCF v2
 * keys a CMP writes (IABTCF_*, with a TC string encoded by the spec's core-segment layout) and is
 * dismissed. Answers come on the main looper.
 */
public class UserMessagingPlatform {
    private static final List<String> GDPR_COUNTRIES = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ",
            "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT",
            "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH");
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static Info sInfo;

    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm form);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError error);
    }

    public static synchronized ConsentInformation getConsentInformation(Context context) {
        if (sInfo == null) {
            sInfo = new Info(context.getApplicationContext());
        }
        return sInfo;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener success,
                                       OnConsentFormLoadFailureListener failure) {
        Info info = (Info) getConsentInformation(context);
        MAIN.post(() -> {
            if (info.status == ConsentInformation.ConsentStatus.UNKNOWN) {
                failure.onConsentFormLoadFailure(new FormError(3, "Consent info was not updated"));
            } else {
                // The activity passed to show is ignored and nothing is drawn, whereas UMP's real
                // form is displayed over that activity and records the choices the user actually
                // makes.
                success.onConsentFormLoadSuccess((activity, listener) -> info.present("consent form", listener));
            }
        });
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        Info info = (Info) getConsentInformation(activity);
        if (info.getPrivacyOptionsRequirementStatus() != ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED) {
            MAIN.post(() -> listener.onConsentFormDismissed(new FormError(2, "Privacy options form is not required")));
        } else {
            info.present("privacy options form", listener);
        }
    }

    private static final class Info implements ConsentInformation {
        private final Context context;
        volatile int status = ConsentStatus.UNKNOWN;
        private volatile boolean gdpr;

        Info(Context context) {
            this.context = context;
        }

        private SharedPreferences prefs() {
            return PreferenceManager.getDefaultSharedPreferences(context);
        }

        /**
         * The params argument is ignored and the failure listener is never called in this stub,
         * whereas UMP's real method applies the request's debug and under-age settings and reports
         * network or configuration errors through failure.
         */
        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener success,
                                             OnConsentInfoUpdateFailureListener failure) {
            MAIN.post(() -> {
                gdpr = GDPR_COUNTRIES.contains(Locale.getDefault().getCountry());
                status = !gdpr ? ConsentStatus.NOT_REQUIRED
                        : prefs().contains("IABTCF_TCString") ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
                success.onConsentInfoUpdateSuccess();
            });
        }

        @Override
        public int getConsentStatus() {
            return status;
        }

        @Override
        public boolean canRequestAds() {
            return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
        }

        @Override
        public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
            return status == ConsentStatus.UNKNOWN ? PrivacyOptionsRequirementStatus.UNKNOWN
                    : gdpr ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        }

        void present(String what, ConsentForm.OnConsentFormDismissedListener listener) {
            System.out.println("ump: " + what + " shown; the user accepts all purposes");
            // Only four IABTCF_ keys are written here, while a TCF CMP also stores others, such as
            // IABTCF_PolicyVersion and IABTCF_VendorConsents.
            prefs().edit()
                    .putInt("IABTCF_gdprApplies", gdpr ? 1 : 0)
                    .putString("IABTCF_TCString", tcString(System.currentTimeMillis()))
                    .putString("IABTCF_PurposeConsents", "11111111111")
                    .putString("IABTCF_AddtlConsent", "2~89~dv.")
                    .apply();
            status = ConsentStatus.OBTAINED;
            MAIN.post(() -> listener.onConsentFormDismissed(null));
        }
    }

    /** A TCF v2 core segment: every purpose consented, no vendor entries. */
    static String tcString(long nowMs) {
        long deciseconds = nowMs / 100;
        long[][] fields = {{2, 6}, {deciseconds, 36}, {deciseconds, 36}, {300, 12}, {1, 12}, {1, 6},
                {('E' - 'A') * 64 + ('N' - 'A'), 12}, {1, 12}, {4, 6}, {1, 1}, {0, 1}, {0, 12},
                {0xFFE000, 24}, {0, 24}, {0, 1}, {('A' - 'A') * 64 + ('A' - 'A'), 12}, {0, 16}, {0, 1},
                {0, 16}, {0, 1}, {0, 12}};
        StringBuilder bits = new StringBuilder();
        for (long[] field : fields) {
            for (int i = (int) field[1] - 1; i >= 0; i--) {
                bits.append((field[0] >> i) & 1);
            }
        }
        while (bits.length() % 6 != 0) {
            bits.append('0');
        }
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < bits.length(); i += 6) {
            out.append(alphabet.charAt(Integer.parseInt(bits.substring(i, i + 6), 2)));
        }
        return out.toString();
    }
}
