package com.garlelio.sdk.mediation;

import android.app.Activity;
import android.net.Uri;

import java.util.List;
import java.util.Map;

/**
 * Mediation adapter interface.
 * Implemented per ad network.
 */
public interface IMediationAdapter {

    /**
     * Initialize the adapter with the given activity context.
     */
    void init(Activity activity, InitConfig config, InitCallback callback);

    /**
     * Load a new ad from the network.
     *
     * @param adUnitId mediation-side ad unit identifier
     * @param placement mediation placement name
     * @param callback fired with success or failure
     */
    void load(String adUnitId, String placement, Activity activity, LoadCallback callback);

    /**
     * Whether a loaded ad is ready for the given unit and placement.
     */
    boolean isReady(String adUnitId, String placement);

    /**
     * Show a previously loaded ad.
     *
     * @param adUnitId mediation-side ad unit identifier
     * @param placement mediation placement name
     * @param activity activity context to present the ad in
     * @param callback full ad lifecycle callbacks
     */
    void show(
            String adUnitId, String placement, Activity activity,
            ShowCallback callback);

    /**
     * Open an adapter-provided debugging surface for the mediation provider.
     */
    void showMediationDebugger(Activity activity);

    /**
     * Destroy and release all resources for the given ad unit.
     *
     * @param adUnitId mediation-side ad unit identifier
     */
    void destroy(String adUnitId);

    /**
     * Show the consent form for user consent collection.
     *
     * @param callback dismiss callback with consent errors when consent did not complete or was skipped
     */
    void showConsentForm(Activity activity, ConsentFormCallback callback);

    /**
     * Check if the consent form is required for this user.
     */
    boolean isConsentFormRequired(Activity activity);

    /**
     * Set whether the current user has consented to data collection.
     */
    default void setHasUserConsent(boolean hasUserConsent) {
        // No-op by default.
    }

    /**
     * Set whether the application opts out of the sale/sharing of personal
     * information ("Do Not Sell").
     */
    default void setDoNotSell(boolean hasProcessingOptOut) {
        // No-op by default.
    }

    /**
     * Send event data to the mediation SDK.
     */
    void trackMaxEvent(String eventName, Map<String, String> eventParams);

    /**
     * A mutable holder whose fresh instance carries these defaults. UMP is on and consent is
     * assumed granted unless the caller changes them.
     */
    class InitConfig {
        /**
         * Empty by default. The caller must set a real key.
         */
        public String sdkKey = "";
        public boolean isTest = false;
        public boolean enableVerboseLogging = false;
        public boolean muted = false;
        public boolean enableUmp = true;
        /**
         * Null means no privacy policy link is supplied; termsOfServiceUri follows the same rule.
         */
        public Uri privacyPolicyUri = null;
        public Uri termsOfServiceUri = null;
        /** Nullable. */
        public List<String> testDeviceIds = null;
        /**
         * Defaults to consented. It is meant to be issued only while applyHasUserConsent is true.
         */
        public boolean hasUserConsent = true;
        /**
         * "Do Not Sell" flag.
         *
         * <p>Paired with {@link #applyPrivacyFlags}.</p>
         */
        public boolean doNotSell = false;
        /**
         * Whether the privacy flags may be issued during this init.
         */
        public boolean applyPrivacyFlags = true;
        /**
         * Whether the user consent flag may be issued during this init.
         */
        public boolean applyHasUserConsent = true;
    }

    /**
     * All fields are public and unset by default: strings null and numbers zero. Consumers must
     * handle both.
     */
    class AdInfo {
        public String adUnitId;
        public String networkName;
        public String networkPlacement;     // network-specific placement id
        public String maxPlacement;
        public String eventId;
        public String creativeId;
        public String adReviewCreativeId;
        public String format;
        public String adType;
        public String dspName;
        public String dspId;
        public String waterfallName;
        /**
         * Both latency fields are in milliseconds.
         */
        public long waterfallLatencyMillis;
        public long requestLatencyMillis;
        /**
         * The integer precision and the raw precision string are carried separately and may be
         * filled independently.
         */
        public int precision;
        /**
         * An amount to be read together with currency, which may be null if unset.
         */
        public double revenue;
        public String revenuePrecision;     // raw provider precision string
        public String currency;
        /**
         * Zero and null unless the ad carries a reward.
         */
        public int rewardAmount;
        public String rewardLabel;
        /**
         * Width and height are in dp, not pixels.
         */
        public int adWidthDp;
        public int adHeightDp;
    }

    /**
     * The constructor sets only code and message. The mediated fields stay 0 or null and
     * channelDisplayFailure stays false unless assigned.
     */
    class AdError {
        public int code;
        public String message;
        /** Mediation adapter's own error code. */
        public int mediatedNetworkErrorCode;
        /** Raw error message from the mediation adapter. */
        public String mediatedNetworkErrorMessage;
        public boolean channelDisplayFailure;

        public AdError(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }

    /**
     * Revenue paid information from a mediation SDK ad impression.
     */
    class AdRevenueInfo {
        /**
         * Repeats the AdInfo fields minus reward and size, but is a separate type, so code taking
         * AdInfo cannot accept it.
         */
        public String adUnitId;
        public String networkName;
        public String networkPlacement;
        public String maxPlacement;
        public String eventId;
        public String creativeId;
        public String adReviewCreativeId;
        public String format;
        public String adType;
        public String dspName;
        public String dspId;
        public String waterfallName;
        public long waterfallLatencyMillis;
        public long requestLatencyMillis;
        public int precision;
        public double revenue;
        public String revenuePrecision;
        public String currency;
    }

    // ── Callbacks ──

    /**
     * Adapter initialization result.
     */
    interface InitCallback {
        void onInitialized();
        void onInitFailed(int code, String message);
    }

    interface LoadCallback {
        void onAdLoaded(AdInfo info);
        void onAdLoadFailed(AdError error);

        /**
         * Called when an already-cached unit is replaced. Defaults to {@code false}.
         */
        default boolean onCachedAdReplaced(AdInfo info) {
            // Implementations that do not override this return false.
            return false;
        }
    }

    interface ShowCallback {
        /**
         * Whether this callback observes failed shows. Defaults to {@code false}.
         */
        default boolean observesFailedShow() {
            // Implementations that do not override this report false.
            return false;
        }

        /**
         * Called before the show is dispatched. Defaults to {@code true}.
         */
        default boolean onShowWillDispatch(boolean completed) {
            // Implementations that do not override this return true, letting the show proceed.
            return true;
        }

        /**
         * Called once the show has been dispatched. Defaults to no-op.
         */
        default void onShowDispatched() {}

        /**
         * The ad lifecycle events below have no default, so every implementation must supply all
         * six.
         */
        void onAdDisplayed(AdInfo info);
        void onAdDisplayFailed(AdError error);
        void onAdClicked(AdInfo info);
        void onAdHidden(AdInfo info);
        void onUserRewarded(AdInfo info);
        void onAdRevenuePaid(AdRevenueInfo revenueInfo);
    }

    /**
     * Consent form callbacks.
     */
    interface ConsentFormCallback {
        /**
         * Consent form flow completed.
         *
         * @param error error details when consent did not complete
         */
        void onConsentFormDismissed(AdError error);
    }
}
