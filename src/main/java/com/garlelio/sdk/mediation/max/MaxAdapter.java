/*
 * Connects the host's mediation interfaces to the AppLovin MAX SDK. It covers SDK start-up with
 * consent and privacy settings, rewarded and interstitial ads keyed by ad unit id, banner views,
 * the MAX consent form and the mediation debugger. Each fullscreen unit pairs one MAX ad object
 * with one listener wrapper, whose FullscreenLoadCallbacks routes fills and failures to the latest
 * load callback and whose FullscreenShows matches show events to the show callback that dispatched
 * that ad object. Public entry points hop to the main thread through ThreadUtil, and every MAX
 * listener callback is re-posted there through runMaxCallbackOnMain, so the per-unit maps and
 * wrapper state are read and written inside main-thread tasks. A unit must be loaded before it can
 * be shown, and init must have assigned appLovinSdk before trackMaxEvent can submit anything.
 */
package com.garlelio.sdk.mediation.max;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.garlelio.sdk.infra.Logger;
import com.garlelio.sdk.infra.ThreadUtil;
import com.garlelio.sdk.mediation.IBannerMediationAdapter;
import com.garlelio.sdk.mediation.IMediationAdapter;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdExpirationListener;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRequestListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxAdViewConfiguration;
import com.applovin.mediation.MaxAdWaterfallInfo;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinCmpService;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.applovin.sdk.AppLovinTermsAndPrivacyPolicyFlowSettings;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * AppLovin MAX mediation adapter.
 *
 * <p>Wraps {@link AppLovinSdk}, {@link MaxRewardedAd} and {@link MaxInterstitialAd} and maps their
 * callbacks onto {@link IMediationAdapter}.
 */
public class MaxAdapter implements IMediationAdapter, IBannerMediationAdapter {

    private static final String TAG = "MaxAdapter";
    /**
     * Upper bound passed to ThreadUtil.callOnMainThread, together with false, by isReady and
     * isConsentFormRequired, the two calls that block the caller for a result.
     */
    private static final long READY_QUERY_TIMEOUT_MS = 1000L;
    /**
     * Additional-consent id read through AppLovinPrivacySettings.getAdditionalConsentStatus when
     * MAX's own consent flow is disabled.
     */
    private static final int META_ADDITIONAL_CONSENT_ID = 89;
    /**
     * Loaded by reflection in applyMetaDataProcessingOptions; a ClassNotFoundException there is
     * treated as the class not being present in the app.
     */
    private static final String META_AD_SETTINGS_CLASS = "com.facebook.ads.AdSettings";

    /** SDK instance, set during {@link #init}. */
    private volatile AppLovinSdk appLovinSdk;

    /**
     * MAX ad objects keyed by ad unit id; an entry is created on the first load for that id and
     * removed only by destroyOnMainThread.
     */
    private final Map<String, MaxRewardedAd> rewardedAds = new HashMap<>();
    private final Map<String, MaxInterstitialAd> interstitialAds = new HashMap<>();

    /**
     * Listener wrappers with the same keys as the ad maps; loadRewarded and loadInterstitial add a
     * wrapper together with its ad object, and destroyOnMainThread removes both together.
     */
    private final Map<String, RewardedListenerWrapper> rewardedListeners = new HashMap<>();
    private final Map<String, InterstitialListenerWrapper> interstitialListeners = new HashMap<>();

    @Override
    public void setHasUserConsent(boolean hasUserConsent) {
        AppLovinPrivacySettings.setHasUserConsent(hasUserConsent);
    }

    @Override
    public void setDoNotSell(boolean doNotSell) {
        AppLovinPrivacySettings.setDoNotSell(doNotSell);
    }

    @Override
    public void init(Activity activity, InitConfig config, InitCallback callback) {
        try {
            Logger.i(TAG, "Starting MAX SDK init (enableUmp=" + config.enableUmp + ")");
            ThreadUtil.runOnMainThread(() -> initOnMainThread(activity, config, callback));
        } catch (Throwable throwable) {
            logThrowable("Unable to schedule MAX SDK init", throwable);
            notifyInitFailed(callback, throwable, "MAX init failed");
        }
    }

    /**
     * Runs the setup steps in a fixed order: the ad-settings data options first, then the SDK
     * instance, the mute flag, the consent flow, privacy flags and logging, and the initialize
     * call last. Any exception along the way becomes onInitFailed with the exception message,
     * falling back to "MAX init failed".
     */
    private void initOnMainThread(Activity activity, InitConfig config, InitCallback callback) {
        if (!isValidActivity(activity)) {
            notifyInitFailed(callback, null, "Invalid Activity");
            return;
        }
        try {
            // Runs before AppLovinSdk.getInstance and initialize, so the reflective
            // data-processing option is in place before the SDK starts.
            applyMetaDataProcessingOptions(config);
            AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
            // Assigned before initialize returns, so trackMaxEvent can reach the event service
            // while initialization is still running; the field is volatile because trackMaxEvent
            // may read it from another thread.
            appLovinSdk = sdk;
            AppLovinSdkSettings settings = sdk.getSettings();

            settings.setMuted(config.muted);
            Logger.i(TAG, "MAX video ads start muted: " + config.muted);

            // With enableUmp the SDK's terms and privacy flow is enabled and only the non-null
            // URIs are set; the alert inside GDPR regions is switched off. Otherwise the flow is
            // disabled, and consent is handled outside MAX.
            if (config.enableUmp) {
                AppLovinTermsAndPrivacyPolicyFlowSettings ump =
                        settings.getTermsAndPrivacyPolicyFlowSettings();
                ump.setEnabled(true);
                if (config.privacyPolicyUri != null) {
                    ump.setPrivacyPolicyUri(config.privacyPolicyUri);
                }
                if (config.termsOfServiceUri != null) {
                    ump.setTermsOfServiceUri(config.termsOfServiceUri);
                }
                ump.setShowTermsAndPrivacyPolicyAlertInGdpr(false);
                Logger.i(TAG, "MAX built-in UMP enabled"
                        + (config.privacyPolicyUri != null ? ", privacyPolicy=" + config.privacyPolicyUri : "")
                        + (config.termsOfServiceUri != null ? ", termsOfService=" + config.termsOfServiceUri : ""));
            } else {
                settings.getTermsAndPrivacyPolicyFlowSettings().setEnabled(false);
                Logger.i(TAG, "MAX built-in UMP disabled (GarleLio manages consent)");
            }

            // The binary flags are written only when applyPrivacyFlags is set; within that, user
            // consent additionally requires applyHasUserConsent, while doNotSell is always
            // written.
            if (config.applyPrivacyFlags) {
                if (config.applyHasUserConsent) {
                    AppLovinPrivacySettings.setHasUserConsent(config.hasUserConsent);
                }
                AppLovinPrivacySettings.setDoNotSell(config.doNotSell);
            } else {
                Logger.i(TAG, "Skip MAX binary privacy flags (host-managed consent)");
            }

            Logger.i(TAG, "consentFlowUserGeography:"
                    + sdk.getConfiguration().getConsentFlowUserGeography());

            settings.setVerboseLogging(config.enableVerboseLogging);
            List<String> testDeviceIds = config.testDeviceIds;
            Logger.i(TAG, "MAX test device ids applied: " + testDeviceIds);

            // The initialize call sets mediation provider "max" and the test device ids from
            // config. Its completion is re-posted to the main thread, and a throwing host
            // onInitialized is caught by safeUserCallback rather than reaching the SDK.
            sdk.initialize(AppLovinSdkInitializationConfiguration.builder(config.sdkKey)
                            .setMediationProvider("max")
                            .setTestDeviceAdvertisingIds(testDeviceIds)
                            .build(),
                    appLovinSdkConfiguration -> runMaxCallbackOnMain(
                            "MAX SDK initialization callback", () -> {
                        AppLovinSdkConfiguration.ConsentDialogState state =
                                appLovinSdkConfiguration.getConsentDialogState();
                        Logger.i(TAG, "MAX SDK initialized, consent status: " + state);
                        safeUserCallback("InitCallback.onInitialized", callback::onInitialized);
                    }));
        } catch (Throwable throwable) {
            logThrowable("MAX SDK init exception", throwable);
            notifyInitFailed(callback, throwable, "MAX init failed");
        }
    }

    @Override
    public void trackMaxEvent(String eventName, Map<String, String> eventParameters) {
        try {
            appLovinSdk.getEventService().trackEvent(eventName, eventParameters);
            Logger.i(TAG, "MAX event submitted: " + eventName);
        } catch (Throwable throwable) {
            logThrowable("trackMaxEvent failed, eventName=" + eventName, throwable);
        }
    }

    /**
     * Chooses a consent source, then sets the data-processing options by reflection. When
     * enableUmp is false the value comes from the additional-consent status for
     * META_ADDITIONAL_CONSENT_ID; a null status or a read failure returns without touching the
     * settings class. When enableUmp is true, config.hasUserConsent is used. For example, a status
     * of TRUE selects the empty-options call, and FALSE selects the three-argument call with
     * "LDU". Every failure in the reflective step is logged and swallowed.
     */
    private static void applyMetaDataProcessingOptions(InitConfig config) {
        boolean hasUserConsent;
        String sourceLabel;
        if (!config.enableUmp) {
            Boolean metaAdditionalConsentStatus;
            try {
                metaAdditionalConsentStatus =
                        AppLovinPrivacySettings.getAdditionalConsentStatus(META_ADDITIONAL_CONSENT_ID);
            } catch (Throwable readFailure) {
                Logger.w(TAG, "Unable to read UMP Meta additional consent; skip LDU configuration until next update",
                        readFailure);
                return;
            }
            if (metaAdditionalConsentStatus == null) {
                Logger.i(TAG, "UMP Meta additional consent (ATP 89) unavailable; skip LDU configuration until next update");
                return;
            }
            hasUserConsent = metaAdditionalConsentStatus;
            sourceLabel = "UMP additional consent (ATP 89)";
        } else {
            hasUserConsent = config.hasUserConsent;
            sourceLabel = "config.hasUserConsent (MAX-managed UMP)";
        }
        try {
            Class<?> adSettingsClass = Class.forName(META_AD_SETTINGS_CLASS);
            if (hasUserConsent) {
                // The one-argument String[] overload is looked up by exact parameter types, so a
                // missing overload raises NoSuchMethodException, which the general catch only
                // logs.
                Method reset = adSettingsClass.getMethod("setDataProcessingOptions", String[].class);
                // The cast makes the empty String[] a single argument. Without it, varargs treats
                // the String[] as the Object[] argument array itself, so zero arguments would be
                // passed and invoke would throw IllegalArgumentException.
                reset.invoke(null, (Object) new String[0]);
                Logger.i(TAG, "Meta LDU disabled before MAX init, source=" + sourceLabel);
            } else {
                Method setLdu = adSettingsClass.getMethod(
                        "setDataProcessingOptions", String[].class, int.class, int.class);
                // The two int parameters receive boxed Integer zeros, which Method.invoke unboxes
                // to match the int.class signature.
                setLdu.invoke(null, new String[]{"LDU"}, 0, 0);
                Logger.i(TAG, "Meta LDU enabled before MAX init, source=" + sourceLabel);
            }
        } catch (ClassNotFoundException ignored) {
            Logger.i(TAG, "Meta Audience Network SDK not integrated; skip LDU configuration");
        } catch (Throwable throwable) {
            Logger.w(TAG, "Failed to set Meta Data Processing Options before MAX init", throwable);
        }
    }

    @Override
    public void load(String adUnitId, String adType, Activity activity, LoadCallback callback) {
        try {
            Logger.adFlow(TAG, "load, adType=" + adType + ", adUnitId=" + adUnitId);
            ThreadUtil.runOnMainThread(() -> {
                if (!isValidActivity(activity)) {
                    notifyLoadFailed(callback, new AdError(-1, "Invalid Activity"));
                    return;
                }
                try {
                    if ("reward".equals(adType)) {
                        loadRewarded(adUnitId, callback);
                    } else if ("interstitial".equals(adType)) {
                        loadInterstitial(adUnitId, activity, callback);
                    } else {
                        notifyLoadFailed(callback, new AdError(-2, "Unsupported ad type: " + adType));
                    }
                } catch (Throwable throwable) {
                    logThrowable("MAX load failed, adUnitId=" + adUnitId, throwable);
                    notifyLoadFailed(callback, new AdError(-1, throwableMessage(throwable, "MAX load failed")));
                }
            });
        } catch (Throwable throwable) {
            logThrowable("Unable to schedule MAX load", throwable);
            notifyLoadFailed(callback, new AdError(-1, throwableMessage(throwable, "MAX load failed")));
        }
    }

    /**
     * Whether the MAX ad object for this unit and type exists and reports ready.
     */
    boolean channelReady(String adUnitId, String adType) {
        if ("reward".equals(adType)) {
            MaxRewardedAd rewardedAd = rewardedAds.get(adUnitId);
            return rewardedAd != null && rewardedAd.isReady();
        }
        MaxInterstitialAd interstitialAd = interstitialAds.get(adUnitId);
        return "interstitial".equals(adType) && interstitialAd != null
                && interstitialAd.isReady();
    }

    @Override
    public boolean isReady(String adUnitId, String adType) {
        return ThreadUtil.callOnMainThread(() -> {
            try {
                if ("reward".equals(adType)) {
                    MaxRewardedAd rewardedAd = rewardedAds.get(adUnitId);
                    return channelReady(adUnitId, adType)
                            && rewardedListeners.get(adUnitId) != null
                            && rewardedListeners.get(adUnitId).loadedAd != null;
                }
                if ("interstitial".equals(adType)) {
                    MaxInterstitialAd interstitialAd = interstitialAds.get(adUnitId);
                    return channelReady(adUnitId, adType)
                            && interstitialListeners.get(adUnitId) != null
                            && interstitialListeners.get(adUnitId).loadedAd != null;
                }
            } catch (Throwable throwable) {
                logThrowable("MAX isReady failed, adUnitId=" + adUnitId, throwable);
            }
            return false;
        }, false, READY_QUERY_TIMEOUT_MS);
    }

    @Override
    public void show(String adUnitId, String adType, Activity activity, ShowCallback callback) {
        try {
            Logger.adFlow(TAG, "show, adType=" + adType + ", adUnitId=" + adUnitId);
            ThreadUtil.runOnMainThread(() -> {
                if (!isValidActivity(activity)) {
                    notifyDisplayFailed(callback, new AdError(-1, "Invalid Activity"));
                    return;
                }
                try {
                    if ("reward".equals(adType)) {
                        showRewarded(adUnitId, activity, callback);
                    } else if ("interstitial".equals(adType)) {
                        showInterstitial(adUnitId, activity, callback);
                    } else {
                        notifyDisplayFailed(callback, new AdError(-2, "Unsupported ad type: " + adType));
                    }
                } catch (Throwable throwable) {
                    logThrowable("MAX show failed, adUnitId=" + adUnitId, throwable);
                    notifyDisplayFailed(callback, new AdError(-1, throwableMessage(throwable, "MAX show failed")));
                }
            });
        } catch (Throwable throwable) {
            logThrowable("Unable to schedule MAX show", throwable);
            notifyDisplayFailed(callback, new AdError(-1, throwableMessage(throwable, "MAX show failed")));
        }
    }

    @Override
    public void destroy(String adUnitId) {
        try {
            ThreadUtil.runOnMainThread(() -> destroyOnMainThread(adUnitId));
        } catch (Throwable throwable) {
            logThrowable("Unable to schedule MAX destroy, adUnitId=" + adUnitId, throwable);
        }
    }

    /**
     * Clears the wrappers before the ad objects. After invalidate, late load callbacks find no
     * receiver, and after clear, late show events match no entry. Removing the map entries makes
     * the next load for this id build a fresh ad object and wrapper. An id with no entries is a
     * no-op.
     */
    private void destroyOnMainThread(String adUnitId) {
        RewardedListenerWrapper rewardedWrapper = rewardedListeners.remove(adUnitId);
        if (rewardedWrapper != null) {
            // invalidate drops the pending, fill and cache receivers but keeps the consumed-ad
            // list; the wrapper is discarded right after, so nothing reads that list again.
            rewardedWrapper.loads.invalidate();
            rewardedWrapper.shows.clear();
            rewardedWrapper.loadedAd = null;
        }
        InterstitialListenerWrapper interstitialWrapper = interstitialListeners.remove(adUnitId);
        if (interstitialWrapper != null) {
            interstitialWrapper.loads.invalidate();
            interstitialWrapper.shows.clear();
            interstitialWrapper.loadedAd = null;
        }

        MaxRewardedAd rewardedAd = rewardedAds.remove(adUnitId);
        if (rewardedAd != null) {
            try {
                rewardedAd.destroy();
            } catch (Throwable throwable) {
                logThrowable("MAX rewarded destroy failed, adUnitId=" + adUnitId, throwable);
            }
        }
        MaxInterstitialAd interstitialAd = interstitialAds.remove(adUnitId);
        if (interstitialAd != null) {
            destroyInterstitial(interstitialAd, adUnitId);
        }
    }

    @Override
    public BannerHandle createBanner(String adUnitId, Context context,
            BannerConfig config, String placement, BannerCallback callback) {
        return buildBannerRecord(adUnitId, context, config, placement, callback, false);
    }

    /**
     * Returns null for an id that is empty after trimming, or when building the view throws. The
     * blank check runs before the try, so only failures after it are turned into a null return.
     */
    private BannerRecord buildBannerRecord(String adUnitId, Context context,
            BannerConfig config, String placement, BannerCallback callback,
            boolean autoRefresh) {
        if (adUnitId.trim().isEmpty()) {
            return null;
        }
        try {
            // Clamps the width to at least 1 dp: widthDp 0 or -5 becomes 1, and 320 stays 320.
            int requestedWidthDp = Math.max(1, config.widthDp);
            MaxAdViewConfiguration.Builder configuration = MaxAdViewConfiguration.builder();
            // adaptiveType 0 maps to NONE and 2 to INLINE; every other value, such as 1 or 7,
            // falls to ANCHORED. Only INLINE takes the optional maximum height, and only when that
            // height is positive.
            if (config.adaptiveType == 0) {
                configuration.setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.NONE);
            } else if (config.adaptiveType == 2) {
                configuration.setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.INLINE)
                        .setAdaptiveWidth(requestedWidthDp);
                if (config.inlineMaximumHeightDp > 0) {
                    configuration.setInlineMaximumHeight(config.inlineMaximumHeightDp);
                }
            } else {
                configuration.setAdaptiveType(MaxAdViewConfiguration.AdaptiveType.ANCHORED)
                        .setAdaptiveWidth(requestedWidthDp);
            }

            MaxAdView maxAdView = new MaxAdView(adUnitId, configuration.build());
            // The record keeps the application context and a private copy of the config, so later
            // edits to the caller's BannerConfig do not reach this banner, and getViewInfo reads
            // the copy.
            BannerRecord record = new BannerRecord(adUnitId, placement, maxAdView,
                    context.getApplicationContext(), copyBannerConfig(config),
                    callback, autoRefresh);
            // The record serves as the ad, revenue and request listener at once, so each of its
            // callbacks can check its own active flag.
            maxAdView.setListener(record);
            maxAdView.setRevenueListener(record);
            maxAdView.setRequestListener(record);
            maxAdView.setPlacement(placement);
            maxAdView.setBackgroundColor(config.backgroundColor);
            maxAdView.setExtraParameter("allow_pause_auto_refresh_immediately", "true");
            // The refresh interval is written only when config.autoRefresh is set and the interval
            // is positive, e.g. 30 becomes "30". Whether refresh actually runs is still decided by
            // the autoRefresh argument below.
            if (config.autoRefresh && config.refreshIntervalSeconds > 0) {
                maxAdView.setExtraParameter("ad_refresh_seconds",
                        String.valueOf(config.refreshIntervalSeconds));
            }
            if (!autoRefresh) {
                maxAdView.stopAutoRefresh();
            }
            return record;
        } catch (Throwable throwable) {
            logThrowable("MAX banner create failed, adUnitId=" + adUnitId, throwable);
            return null;
        }
    }

    /**
     * A null record is ignored. active is cleared first, so callbacks already posted to the main
     * thread return early. Listeners are detached and the view is removed from its parent before
     * destroy. View failures are logged, and the event-id table is cleared either way.
     */
    private void destroyBannerRecord(BannerRecord record) {
        if (record == null) {
            return;
        }
        record.active = false;
        try {
            record.adView.stopAutoRefresh();
            record.adView.setListener(null);
            record.adView.setRevenueListener(null);
            record.adView.setRequestListener(null);
            // Detach the view from its parent before destroying it.
            ViewParent parent = record.adView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(record.adView);
            }
            record.adView.destroy();
        } catch (Throwable throwable) {
            logThrowable("MAX banner destroy failed", throwable);
        }
        record.eventIds.clear();
    }

    /**
     * Copies all six fields one by one, so the record owns a BannerConfig it can change;
     * setBackgroundColor writes into this copy.
     */
    private static BannerConfig copyBannerConfig(BannerConfig config) {
        BannerConfig copy = new BannerConfig();
        copy.adaptiveType = config.adaptiveType;
        copy.widthDp = config.widthDp;
        copy.inlineMaximumHeightDp = config.inlineMaximumHeightDp;
        copy.backgroundColor = config.backgroundColor;
        copy.autoRefresh = config.autoRefresh;
        copy.refreshIntervalSeconds = config.refreshIntervalSeconds;
        return copy;
    }

    @Override
    public boolean isConsentFormRequired(Activity activity) {
        return ThreadUtil.callOnMainThread(() -> {
            if (!isValidActivity(activity)) {
                return false;
            }
            try {
                AppLovinSdkConfiguration.ConsentFlowUserGeography geography =
                        AppLovinSdk.getInstance(activity).getConfiguration().getConsentFlowUserGeography();
                boolean required = geography == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR;
                Logger.i(TAG, "isConsentFormRequired (MAX CMP, geography=" + geography + ") = " + required);
                return required;
            } catch (Throwable throwable) {
                logThrowable("isConsentFormRequired failed", throwable);
                return false;
            }
        }, false, READY_QUERY_TIMEOUT_MS);
    }

    @Override
    public void showConsentForm(Activity activity, ConsentFormCallback callback) {
        try {
            ThreadUtil.runOnMainThread(() -> {
                if (!isValidActivity(activity)) {
                    notifyConsentDismissed(callback, new AdError(-4, "Invalid Activity"));
                    return;
                }
                try {
                    AppLovinCmpService cmpService = AppLovinSdk.getInstance(activity).getCmpService();
                    if (!cmpService.hasSupportedCmp()) {
                        Logger.i(TAG, "showConsentForm skipped: no supported CMP");
                        notifyConsentDismissed(callback, new AdError(-4, "No supported CMP"));
                        return;
                    }
                    Logger.i(TAG, "showConsentForm (MAX CMP) for existing user");
                    // The CMP result is re-posted to the main thread before the host callback
                    // runs.
                    cmpService.showCmpForExistingUser(activity, error ->
                            runMaxCallbackOnMain("MAX CMP callback", () -> {
                                if (error != null) {
                                    Logger.e(TAG, "showConsentForm error: " + error.getMessage());
                                    notifyConsentDismissed(callback,
                                            new AdError(-4, error.getMessage()));
                                } else {
                                    Logger.i(TAG, "showConsentForm dismissed");
                                    notifyConsentDismissed(callback, null);
                                }
                            }));
                } catch (Throwable throwable) {
                    logThrowable("showConsentForm failed", throwable);
                    notifyConsentDismissed(callback,
                            new AdError(-1, throwableMessage(throwable, "showConsentForm failed")));
                }
            });
        } catch (Throwable throwable) {
            logThrowable("Unable to schedule showConsentForm", throwable);
            notifyConsentDismissed(callback,
                    new AdError(-1, throwableMessage(throwable, "showConsentForm failed")));
        }
    }

    @Override
    public void showMediationDebugger(Activity activity) {
        try {
            ThreadUtil.runOnMainThread(() -> {
                if (!isValidActivity(activity)) {
                    Logger.i(TAG, "showMediationDebugger skipped: invalid Activity");
                    return;
                }
                try {
                    Logger.i(TAG, "showMediationDebugger (MAX)");
                    AppLovinSdk.getInstance(activity).showMediationDebugger();
                } catch (Throwable throwable) {
                    logThrowable("showMediationDebugger failed", throwable);
                }
            });
        } catch (Throwable throwable) {
            logThrowable("Unable to schedule showMediationDebugger", throwable);
        }
    }

    // ---------- Rewarded ----------

    private void loadRewarded(String adUnitId, LoadCallback callback) {
        MaxRewardedAd rewardedAd = rewardedAds.get(adUnitId);
        if (rewardedAd == null) {
            rewardedAd = MaxRewardedAd.getInstance(adUnitId);
            rewardedAds.put(adUnitId, rewardedAd);
            RewardedListenerWrapper wrapper = new RewardedListenerWrapper(adUnitId, null, null);
            rewardedListeners.put(adUnitId, wrapper);
            rewardedAd.setListener(wrapper);
            rewardedAd.setRevenueListener(wrapper);
            rewardedAd.setExpirationListener(wrapper);
        }
        rewardedListeners.get(adUnitId).loadedAd = null;
        rewardedListeners.get(adUnitId).loads.bind(callback);
        Logger.adFlow(TAG, "loadAd (rewarded), adUnitId=" + adUnitId);
        rewardedAd.loadAd();
    }

    /**
     * Chooses what to show. A cached ad counts only if the wrapper still holds loadedAd and MAX
     * reports ready; otherwise the material of the newest still-open show entry is used. With
     * neither, the show fails with code -3 before the host is asked.
     */
    private void showRewarded(String adUnitId, Activity activity, ShowCallback callback) {
        MaxRewardedAd rewardedAd = rewardedAds.get(adUnitId);
        RewardedListenerWrapper wrapper = rewardedListeners.get(adUnitId);
        MaxAd ad = wrapper == null ? null : wrapper.loadedAd;
        boolean cachedReady = rewardedAd != null && wrapper != null && wrapper.loadedAd != null
                && rewardedAd.isReady();
        // Without a ready cached ad, fall back to the material of a still-open show.
        if (!cachedReady && wrapper != null) {
            ad = wrapper.shows.activeMaterial();
        }
        if (rewardedAd == null || ad == null) {
            notifyDisplayFailed(callback,
                    new AdError(-3, "No authorized or active MAX material"));
            return;
        }
        // The host may veto the show here; returning false ends the call without any further
        // callback.
        if (!callback.onShowWillDispatch(cachedReady)) {
            return;
        }
        // The entry records whether this dispatch consumed the cached ad, which is what the later
        // -24 and -23 display-failure handling relies on.
        wrapper.shows.bind(ad, callback, cachedReady);
        // Marking a cached ad retired means a repeated onAdLoaded for that same object is not
        // reported as a new fill, and clearing loadedAd makes isReady false until the next load.
        if (cachedReady) {
            wrapper.loads.retire(ad);
            wrapper.loadedAd = null;
        }
        Logger.adFlow(TAG, "showAd (rewarded), adUnitId=" + adUnitId);
        callback.onShowDispatched();
        // Example: the first show of a fresh fill has cachedReady true, so its entry is consumed.
        // A second show while that one is still open finds no loadedAd, reuses the same ad through
        // activeMaterial, and binds a non-consumed entry.
        dispatchFullscreen(wrapper.shows, callback, () -> rewardedAd.showAd(activity));
    }

    // ---------- Interstitial ----------

    private void loadInterstitial(String adUnitId, Activity activity, LoadCallback callback) {
        MaxInterstitialAd interstitialAd = interstitialAds.get(adUnitId);
        if (interstitialAd == null) {
            interstitialAd = new MaxInterstitialAd(adUnitId);
            interstitialAds.put(adUnitId, interstitialAd);
            InterstitialListenerWrapper wrapper = new InterstitialListenerWrapper(adUnitId, null, null);
            interstitialListeners.put(adUnitId, wrapper);
            interstitialAd.setListener(wrapper);
            interstitialAd.setRevenueListener(wrapper);
            interstitialAd.setExpirationListener(wrapper);
        }
        interstitialListeners.get(adUnitId).loadedAd = null;
        interstitialListeners.get(adUnitId).loads.bind(callback);
        Logger.adFlow(TAG, "loadAd (interstitial), adUnitId=" + adUnitId);
        interstitialAd.loadAd();
    }

    /**
     * Same selection, veto and consumption rules as showRewarded, applied to the interstitial
     * maps.
     */
    private void showInterstitial(String adUnitId, Activity activity, ShowCallback callback) {
        MaxInterstitialAd interstitialAd = interstitialAds.get(adUnitId);
        InterstitialListenerWrapper wrapper = interstitialListeners.get(adUnitId);
        MaxAd ad = wrapper == null ? null : wrapper.loadedAd;
        boolean cachedReady = interstitialAd != null && wrapper != null && wrapper.loadedAd != null
                && interstitialAd.isReady();
        // Without a ready cached ad, fall back to the material of a still-open show.
        if (!cachedReady && wrapper != null) {
            ad = wrapper.shows.activeMaterial();
        }
        if (interstitialAd == null || ad == null) {
            notifyDisplayFailed(callback,
                    new AdError(-3, "No authorized or active MAX material"));
            return;
        }
        if (!callback.onShowWillDispatch(cachedReady)) {
            return;
        }
        wrapper.shows.bind(ad, callback, cachedReady);
        if (cachedReady) {
            wrapper.loads.retire(ad);
            wrapper.loadedAd = null;
        }
        Logger.adFlow(TAG, "showAd (interstitial), adUnitId=" + adUnitId);
        callback.onShowDispatched();
        dispatchFullscreen(wrapper.shows, callback, () -> interstitialAd.showAd(activity));
    }

    /** Opens a dispatch window around the synchronous MAX show call and closes it on the next main-thread turn. */
    private static <T> void dispatchFullscreen(
            FullscreenShows<T> shows, ShowCallback callback, Runnable dispatch) {
        Object window = shows.beginDispatch(callback);
        try {
            dispatch.run();
        } finally {
            ThreadUtil.postOnMainThread(() -> shows.endDispatch(window));
        }
    }

    /**
     * Tracks load receivers for one unit. pending receives the next failure, fillReceiver the next
     * fill, and cacheReceiver is kept after a fill for expired-ad replacement. consumedAds holds
     * weak references to ad objects already shown or retired, so a later fill reporting the same
     * object is ignored and the list does not keep ad objects alive.
     */
    static final class FullscreenLoadCallbacks<T> {
        private final List<WeakReference<T>> consumedAds = new ArrayList<>();
        private LoadCallback pending;
        private LoadCallback fillReceiver;
        /** Receiver kept after a fill so a replacement of the cached ad can be reported. */
        private LoadCallback cacheReceiver;

        /**
         * Binding a new load also drops cacheReceiver, so replacements of an earlier cached ad are
         * no longer reported to the previous load callback.
         */
        void bind(LoadCallback callback) {
            pending = callback;
            fillReceiver = callback;
            cacheReceiver = null;
        }

        /**
         * Hands out the failure receiver once. fillReceiver is left set, so a fill arriving after
         * a failure still reaches the same callback through takeSuccess.
         */
        LoadCallback takeFailure() {
            LoadCallback callback = pending;
            pending = null;
            return callback;
        }

        /**
         * Returns null for an ad object already in consumedAds. Otherwise it hands out
         * fillReceiver once and clears both pending and fillReceiver, so a second fill without a
         * new bind returns null. A delivered receiver becomes cacheReceiver.
         */
        LoadCallback takeSuccess(T ad) {
            pruneConsumedAds();
            for (WeakReference<T> consumedAd : consumedAds) {
                if (consumedAd.get() == ad) {
                    return null;
                }
            }
            LoadCallback callback = fillReceiver;
            pending = null;
            fillReceiver = null;
            if (callback != null) {
                cacheReceiver = callback;
            }
            return callback;
        }

        LoadCallback cacheReceiver() {
            return cacheReceiver;
        }

        /**
         * Always clears cacheReceiver, even for a null ad. A non-null ad is added at most once,
         * compared by identity after pruning cleared references.
         */
        void retire(T ad) {
            cacheReceiver = null;
            if (ad == null) {
                return;
            }
            pruneConsumedAds();
            for (WeakReference<T> consumedAd : consumedAds) {
                if (consumedAd.get() == ad) {
                    return;
                }
            }
            consumedAds.add(new WeakReference<>(ad));
        }

        /** Removes the ad from the consumed list; returns whether it was there. */
        boolean restoreRejected(T ad) {
            for (int index = consumedAds.size() - 1; index >= 0; index--) {
                if (consumedAds.get(index).get() == ad) {
                    consumedAds.remove(index);
                    return true;
                }
            }
            return false;
        }

        private void pruneConsumedAds() {
            for (int index = consumedAds.size() - 1; index >= 0; index--) {
                if (consumedAds.get(index).get() == null) {
                    consumedAds.remove(index);
                }
            }
        }

        /**
         * Drops all three receivers so no later MAX callback is delivered, while leaving
         * consumedAds as it is.
         */
        void invalidate() {
            pending = null;
            fillReceiver = null;
            cacheReceiver = null;
        }
    }

    /**
     * Tracks show callbacks by ad object identity.
     */
    static final class FullscreenShows<T> {
        /**
         * Event kinds for forEvent: NORMAL is used for clicks, which can repeat, while the other
         * kinds are limited per entry.
         */
        static final int NORMAL = 0;
        static final int CLOSE = 1;
        static final int FAILED = 2;
        static final int REWARD = 3;
        static final int REVENUE = 4;
        static final int DISPLAY = 5;

        private static final class Entry<T> {
            final WeakReference<T> ad;
            final ShowCallback callback;
            /**
             * True when the show took the cached, ready ad rather than reusing the material of an
             * open show.
             */
            final boolean consumedOnDispatch;
            boolean observedClose;
            boolean closed;
            boolean failed;
            boolean reward;
            boolean revenue;
            boolean displayed;

            Entry(T ad, ShowCallback callback, boolean consumedOnDispatch) {
                this.ad = new WeakReference<>(ad);
                this.callback = callback;
                this.consumedOnDispatch = consumedOnDispatch;
            }
        }

        private final List<Entry<T>> entries = new ArrayList<>();
        private final List<Entry<T>> dispatchWindows = new ArrayList<>();

        void bind(T ad, ShowCallback callback) {
            bind(ad, callback, false);
        }

        void bind(T ad, ShowCallback callback, boolean consumedOnDispatch) {
            pruneEntries();
            entries.add(new Entry<>(ad, callback, consumedOnDispatch));
        }

        /**
         * Picks the newest entry bound to this exact callback object that is neither closed nor
         * displayed, and returns it as the window token, or null when none matches.
         */
        Object beginDispatch(ShowCallback callback) {
            for (int index = entries.size() - 1; index >= 0; index--) {
                Entry<T> entry = entries.get(index);
                if (entry.callback == callback && !entry.closed && !entry.displayed) {
                    dispatchWindows.add(entry);
                    return entry;
                }
            }
            return null;
        }

        void endDispatch(Object window) {
            dispatchWindows.remove(window);
        }

        /**
         * Maps an error -24 display failure to the only open dispatch window, if its entry is still
         * open and undisplayed and was either consumed on dispatch or shares its ad with another
         * displayed, open entry.
         */
        ShowCallback forDispatchRejection(int errorCode) {
            // A second open window gives null, since the rejection cannot be attributed to one
            // show. Example: two quick shows before either posted endDispatch leave two windows
            // open, so neither is matched here.
            if (errorCode != -24
                    || dispatchWindows.size() != 1) {
                return null;
            }
            Entry<T> entry = dispatchWindows.get(0);
            T ad = entry.ad.get();
            if (ad == null || entry.closed || entry.displayed) {
                return null;
            }
            // A consumed-on-dispatch entry is failed directly. A reused-material entry is failed
            // only when another entry for the same ad is already displayed and still open, meaning
            // an earlier show of that ad is on screen.
            if (entry.consumedOnDispatch) {
                entry.failed = true;
                entry.closed = true;
                return entry.callback;
            }
            for (Entry<T> candidate : entries) {
                if (candidate != entry && candidate.ad.get() == ad
                        && !candidate.closed && candidate.displayed) {
                    entry.failed = true;
                    entry.closed = true;
                    return entry.callback;
                }
            }
            return null;
        }

        /**
         * True only when every entry for this ad is closed and none was displayed, and at least
         * one of them is this callback's failed, consumed entry. Example: a lone consumed entry
         * failed by a display error gives true; if a second entry for the same ad is still open,
         * the answer is false.
         */
        boolean canRestoreRejectedMaterial(T ad, ShowCallback callback) {
            pruneEntries();
            boolean restored = false;
            // Every entry for this ad must be closed and never displayed.
            for (Entry<T> entry : entries) {
                if (entry.ad.get() == ad) {
                    if (entry.displayed || !entry.closed) {
                        return false;
                    }
                    if (entry.callback == callback && entry.failed && entry.consumedOnDispatch) {
                        restored = true;
                    }
                }
            }
            return restored;
        }

        /**
         * Walks from newest to oldest and returns the ad of the first entry not yet closed, or
         * null when all are closed.
         */
        T activeMaterial() {
            pruneEntries();
            for (int index = entries.size() - 1; index >= 0; index--) {
                if (!entries.get(index).closed) {
                    return entries.get(index).ad.get();
                }
            }
            return null;
        }

        /**
         * Routes a MAX event for an ad object to one entry's callback, or null when the event is
         * dropped.
         */
        ShowCallback forEvent(T ad, int kind) {
            pruneEntries();
            // A failure goes to the newest open, undisplayed entry for the ad and closes it, so a
            // later failure for the same ad moves to the next older open entry.
            if (kind == FAILED) {
                for (int index = entries.size() - 1; index >= 0; index--) {
                    Entry<T> entry = entries.get(index);
                    if (entry.ad.get() == ad && !entry.closed && !entry.displayed) {
                        entry.failed = true;
                        entry.closed = true;
                        return entry.callback;
                    }
                }
                return null;
            }
            // Other kinds walk oldest first and skip other ads. Failed entries are skipped unless
            // their callback observes failed shows.
            for (Entry<T> entry : entries) {
                if (entry.ad.get() != ad
                        || (entry.failed && !entry.callback.observesFailedShow())) {
                    continue;
                }
                // Reward and revenue are not blocked by a closed entry, so a reward reported after
                // the ad was hidden still arrives. The first matching entry decides: if it already
                // had the event, the call returns null rather than trying a later entry.
                if (kind == REWARD) {
                    if (entry.reward) {
                        return null;
                    }
                    entry.reward = true;
                } else if (kind == REVENUE) {
                    if (entry.revenue) {
                        return null;
                    }
                    entry.revenue = true;
                } else {
                    // Closed entries are skipped for clicks, display and close unless they failed
                    // and their callback observes failed shows. So after the first show closes, a
                    // click on the same ad goes to the next open entry.
                    if ((entry.closed && (!entry.failed || !entry.callback.observesFailedShow()))) {
                        continue;
                    }
                    if (kind == CLOSE) {
                        if (entry.observedClose) {
                            return null;
                        }
                        entry.observedClose = true;
                    }
                    if (kind == DISPLAY) {
                        if (entry.displayed) {
                            return null;
                        }
                        entry.displayed = true;
                    }
                    // CLOSE is delivered once per entry and closes it; DISPLAY is delivered once;
                    // NORMAL returns the callback every time.
                    if (kind == CLOSE) {
                        entry.closed = true;
                    }
                }
                return entry.callback;
            }
            return null;
        }

        private void pruneEntries() {
            for (int index = entries.size() - 1; index >= 0; index--) {
                if (entries.get(index).ad.get() == null) {
                    entries.remove(index);
                }
            }
        }

        /**
         * Drops all entries and open windows, so any later event for this unit finds no callback.
         */
        void clear() {
            entries.clear();
            dispatchWindows.clear();
        }
    }

    /** Per-ad event id correlation for banner callbacks. */
    static final class BannerEventIds<T> {
        /** Upper bound on remembered ads; the oldest are dropped first. */
        private static final int MAX_RETAINED_EVENT_IDS = 32;

        /**
         * Keyed by identity, so two ad objects that compare equal still get separate ids.
         * loadOrder keeps the same objects oldest first for eviction.
         */
        private final IdentityHashMap<T, String> ids = new IdentityHashMap<>();
        private final List<T> loadOrder = new ArrayList<>();

        String forEvent(T ad) {
            return ids.get(ad);
        }

        /**
         * Issues a fresh UUID on every load, even for an object seen before, and moves that object
         * to the end. With 32 objects held, a 33rd distinct object evicts the oldest, whose later
         * clicks or revenue then find no id.
         */
        String forLoaded(T ad) {
            String eventId = UUID.randomUUID().toString();
            ids.put(ad, eventId);
            // A reloaded ad moves to the end of the load order.
            for (int index = 0; index < loadOrder.size(); index++) {
                if (loadOrder.get(index) == ad) {
                    loadOrder.remove(index);
                    break;
                }
            }
            loadOrder.add(ad);
            while (loadOrder.size() > MAX_RETAINED_EVENT_IDS) {
                T evicted = loadOrder.remove(0);
                ids.remove(evicted);
            }
            return eventId;
        }

        int size() {
            return ids.size();
        }

        void clear() {
            ids.clear();
            loadOrder.clear();
        }
    }

    /**
     * One banner view and its state. It is both the handle returned to the host and every listener
     * on the view. active turns false only in destroyBannerRecord, after which every handle method
     * and callback returns early. autoRefreshEnabled tracks the last start or stop request and
     * only appears in the load log.
     */
    private final class BannerRecord implements BannerHandle, MaxAdViewAdListener,
            MaxAdRevenueListener, MaxAdRequestListener {
        final String adUnitId;
        final BannerEventIds<MaxAd> eventIds = new BannerEventIds<>();
        String placement;
        final MaxAdView adView;
        final Context context;
        final BannerConfig config;
        final BannerCallback callback;
        boolean active = true;
        boolean autoRefreshEnabled;

        BannerRecord(String adUnitId, String placement, MaxAdView adView,
                Context context, BannerConfig config, BannerCallback callback,
                boolean autoRefreshEnabled) {
            this.adUnitId = adUnitId;
            this.placement = placement;
            this.adView = adView;
            this.context = context;
            this.config = config;
            this.callback = callback;
            this.autoRefreshEnabled = autoRefreshEnabled;
        }

        @Override
        public BannerViewInfo getViewInfo() {
            int width;
            int height;
            if (config.adaptiveType == 0) {
                width = adView.getAdFormat().getSize().getWidth();
                height = adView.getAdFormat().getSize().getHeight();
            } else {
                width = Math.max(1, config.widthDp);
                if (config.adaptiveType == 2) {
                    int inlineMaximum = config.inlineMaximumHeightDp > 0
                            ? config.inlineMaximumHeightDp
                            : Math.max(1, context.getResources().getConfiguration().screenHeightDp);
                    height = inlineMaximum;
                } else {
                    height = adView.getAdFormat().getAdaptiveSize(
                            width, context).getHeight();
                }
            }
            return new BannerViewInfo(adView, width, Math.max(1, height));
        }

        @Override
        public void load(String placement) {
            if (!active) {
                return;
            }
            try {
                this.placement = placement;
                adView.setPlacement(placement);
                Logger.adFlow(TAG, "loadAd (banner), adUnitId=" + adUnitId
                        + ", adaptiveType=" + config.adaptiveType
                        + ", autoRefresh=" + autoRefreshEnabled);
                adView.loadAd();
            } catch (Throwable throwable) {
                logThrowable("MAX banner load failed", throwable);
                callback.onAdLoadFailed(new AdError(-1,
                        throwableMessage(throwable, "MAX banner load failed")));
            }
        }

        @Override
        public void startAutoRefresh() {
            if (!active) {
                return;
            }
            autoRefreshEnabled = true;
            adView.startAutoRefresh();
        }

        @Override
        public void stopAutoRefresh() {
            if (!active) {
                return;
            }
            autoRefreshEnabled = false;
            adView.stopAutoRefresh();
        }

        @Override
        public void setBackgroundColor(int backgroundColor) {
            if (!active) {
                return;
            }
            // Writes into the record's private config copy only; the caller's BannerConfig is
            // untouched.
            config.backgroundColor = backgroundColor;
            adView.setBackgroundColor(backgroundColor);
        }

        @Override
        public void destroy() {
            destroyBannerRecord(this);
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            runMaxCallbackOnMain("MAX banner onAdLoaded", () -> {
                if (!active) {
                    return;
                }
                // A new event id is issued per fill. Later clicks, expansions, collapses and
                // revenue for this ad object reuse it, which lets the host tie them to this fill.
                String eventId = eventIds.forLoaded(ad);
                Logger.adFlow(TAG, "onAdLoaded (banner), adUnitId=" + ad.getAdUnitId()
                        + ", eventId=" + eventId);
                safeUserCallback("BannerCallback.onAdLoaded",
                        () -> callback.onAdLoaded(buildAdInfo(ad, eventId)));
            });
        }

        /**
         * Load failures, display failures and request starts carry no event id, so they are
         * forwarded without looking the ad up.
         */
        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            runMaxCallbackOnMain("MAX banner onAdLoadFailed", () -> {
                if (!active) {
                    return;
                }
                AdError adError = new AdError(error.getCode(), error.getMessage());
                adError.mediatedNetworkErrorCode = error.getMediatedNetworkErrorCode();
                adError.mediatedNetworkErrorMessage = error.getMediatedNetworkErrorMessage();
                safeUserCallback("BannerCallback.onAdLoadFailed",
                        () -> callback.onAdLoadFailed(adError));
            });
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            runMaxCallbackOnMain("MAX banner onAdDisplayFailed", () -> {
                if (!active) {
                    return;
                }
                AdError adError = new AdError(error.getCode(), error.getMessage());
                adError.mediatedNetworkErrorCode = error.getMediatedNetworkErrorCode();
                adError.mediatedNetworkErrorMessage = error.getMediatedNetworkErrorMessage();
                safeUserCallback("BannerCallback.onAdDisplayFailed",
                        () -> callback.onAdDisplayFailed(adError));
            });
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            runMaxCallbackOnMain("MAX banner onAdClicked", () -> {
                if (!active) {
                    return;
                }
                // Events for an ad object with no recorded id, such as one evicted from the table
                // or one never reported as loaded, are dropped here with a warning.
                String eventId = eventId(ad, "clicked");
                if (eventId == null) {
                    return;
                }
                safeUserCallback("BannerCallback.onAdClicked",
                        () -> callback.onAdClicked(buildAdInfo(ad, eventId)));
            });
        }

        @Override
        public void onAdExpanded(MaxAd ad) {
            runMaxCallbackOnMain("MAX banner onAdExpanded", () -> {
                if (!active) {
                    return;
                }
                String eventId = eventId(ad, "expanded");
                if (eventId == null) {
                    return;
                }
                safeUserCallback("BannerCallback.onAdExpanded",
                        () -> callback.onAdExpanded(buildAdInfo(ad, eventId)));
            });
        }

        @Override
        public void onAdCollapsed(MaxAd ad) {
            runMaxCallbackOnMain("MAX banner onAdCollapsed", () -> {
                if (!active) {
                    return;
                }
                String eventId = eventId(ad, "collapsed");
                if (eventId == null) {
                    return;
                }
                safeUserCallback("BannerCallback.onAdCollapsed",
                        () -> callback.onAdCollapsed(buildAdInfo(ad, eventId)));
            });
        }

        @Override
        public void onAdRevenuePaid(MaxAd ad) {
            runMaxCallbackOnMain("MAX banner onAdRevenuePaid", () -> {
                if (!active) {
                    return;
                }
                String eventId = eventId(ad, "revenue");
                if (eventId == null) {
                    return;
                }
                safeUserCallback("BannerCallback.onAdRevenuePaid",
                        () -> callback.onAdRevenuePaid(buildRevenueInfo(ad, eventId)));
            });
        }

        @Override
        public void onAdRequestStarted(String adUnitId) {
            runMaxCallbackOnMain("MAX banner onAdRequestStarted", () -> {
                if (!active) {
                    return;
                }
                safeUserCallback("BannerCallback.onAdRequestStarted",
                        () -> callback.onAdRequestStarted(adUnitId));
            });
        }

        /**
         * Banner display and hide events are not forwarded to the host.
         */
        @Override
        public void onAdDisplayed(MaxAd ad) {
        }

        @Override
        public void onAdHidden(MaxAd ad) {
        }

        String eventId(MaxAd ad, String operation) {
            String eventId = eventIds.forEvent(ad);
            if (eventId == null) {
                Logger.w(TAG, "MAX banner callback ignored: unknown ad object, callbackType="
                        + operation + ", adUnitId=" + ad.getAdUnitId());
            }
            return eventId;
        }
    }

    /**
     * Listener for one rewarded ad unit, including expiration material replacement.
     */
    private class RewardedListenerWrapper implements MaxRewardedAdListener, MaxAdRevenueListener,
            MaxAdExpirationListener {

        /**
         * The fill most recently delivered to a load callback, or an accepted replacement of it.
         * isReady and showRewarded treat it as the cached ad.
         */
        private MaxAd loadedAd;

        private final FullscreenLoadCallbacks<MaxAd> loads = new FullscreenLoadCallbacks<>();
        private final FullscreenShows<MaxAd> shows = new FullscreenShows<>();
        private final String adUnitId;

        RewardedListenerWrapper(String adUnitId, LoadCallback loadCallback, ShowCallback showCallback) {
            this.adUnitId = adUnitId;
            // Called with a null callback at creation; loadRewarded binds the real callback right
            // after.
            loads.bind(loadCallback);
        }

        private ShowCallback callbackFor(MaxAd ad, int kind) {
            return shows.forEvent(ad, kind);
        }

        @Override
        public void onExpiredAdReloaded(MaxAd expiredAd, MaxAd newAd) {
            runMaxCallbackOnMain("MAX expired material replacement", () -> {
                if (loadedAd != expiredAd || !adUnitId.equals(newAd.getAdUnitId())) {
                    return;
                }
                LoadCallback replacementReceiver = loads.cacheReceiver();
                loadedAd = newAd;
                boolean authorized = false;
                try {
                    authorized = channelReady(adUnitId, "reward")
                            && replacementReceiver != null && replacementReceiver.onCachedAdReplaced(buildAdInfo(newAd));
                } catch (Throwable throwable) {
                    logThrowable("MAX replacement rejected", throwable);
                }
                // Retire the expired ad; keep the receiver only if the replacement was accepted.
                loads.retire(expiredAd);
                if (authorized) {
                    loads.cacheReceiver = replacementReceiver;
                } else {
                    loadedAd = null;
                    loads.cacheReceiver = null;
                }
            });
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            runMaxCallbackOnMain("MAX rewarded onAdLoaded", () -> {
                Logger.adFlow(TAG, "onAdLoaded (rewarded), adUnitId=" + adUnitId);
                // Fills arriving while MAX reports the object not ready, or after destroy removed
                // it, are ignored, and no receiver is consumed.
                if (!channelReady(adUnitId, "reward")) {
                    Logger.adFlow(TAG, "ignore fill while channel not ready, unit=" + adUnitId);
                    return;
                }
                LoadCallback callback = loads.takeSuccess(ad);
                // loadedAd is set only when a receiver took the fill, so a repeated fill of a
                // retired object does not become the cached ad again.
                if (callback != null) {
                    loadedAd = ad;
                    safeUserCallback("LoadCallback.onAdLoaded",
                            () -> callback.onAdLoaded(buildAdInfo(ad)));
                }
            });
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            runMaxCallbackOnMain("MAX rewarded onAdLoadFailed", () -> {
                Logger.adFlow(TAG, "onAdLoadFailed (rewarded), adUnitId=" + adUnitId
                        + ", code=" + error.getCode() + ", msg=" + error.getMessage());
                // Only the pending receiver is told; a second failure without a new load finds
                // none and is only logged.
                LoadCallback callback = loads.takeFailure();
                if (callback != null) {
                    AdError adError = new AdError(error.getCode(), error.getMessage());
                    adError.mediatedNetworkErrorCode = error.getMediatedNetworkErrorCode();
                    adError.mediatedNetworkErrorMessage = error.getMediatedNetworkErrorMessage();
                    notifyLoadFailed(callback, adError);
                }
            });
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            runMaxCallbackOnMain("MAX rewarded onAdDisplayed", () -> {
                Logger.adFlow(TAG, "onAdDisplayed (rewarded), adUnitId=" + adUnitId);
                ShowCallback callback = callbackFor(ad, FullscreenShows.DISPLAY);
                if (callback != null) {
                    safeUserCallback("ShowCallback.onAdDisplayed",
                            () -> callback.onAdDisplayed(buildAdInfo(ad)));
                }
            });
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            runMaxCallbackOnMain("MAX rewarded onAdDisplayFailed", () -> {
                Logger.adFlow(TAG, "onAdDisplayFailed (rewarded), adUnitId=" + adUnitId
                        + ", code=" + error.getCode() + ", msg=" + error.getMessage());
                // Prefers the normal failure match for this ad object. The dispatch-window match
                // is tried only when none is found and the ad belongs to this unit, which covers a
                // rejected repeat show of material that is already on screen.
                ShowCallback callback = callbackFor(ad, FullscreenShows.FAILED);
                if (callback == null && adUnitId.equals(ad.getAdUnitId())) {
                    callback = shows.forDispatchRejection(error.getCode());
                    if (callback != null) {
                        Logger.adFlow(TAG, "repeat rejection matched dispatch window, adUnitId="
                                + adUnitId);
                    }
                }
                if (callback != null) {
                    // With code -23, a consumed entry whose show never displayed returns its ad to
                    // the loadable state. The failure is still reported to the host afterwards.
                    if (restoreRejectedMaterial(ad, error.getCode(), callback, shows, loads)) {
                        Logger.adFlow(TAG, "restore unused rejected material, adUnitId=" + adUnitId);
                    }
                    AdError adError = new AdError(error.getCode(), error.getMessage());
                    // Marks the error as coming from the channel's display path rather than from
                    // this adapter's own checks, which use codes -1 to -3.
                    adError.channelDisplayFailure = true;
                    adError.mediatedNetworkErrorCode = error.getMediatedNetworkErrorCode();
                    adError.mediatedNetworkErrorMessage = error.getMediatedNetworkErrorMessage();
                    notifyDisplayFailed(callback, adError);
                }
            });
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            runMaxCallbackOnMain("MAX rewarded onAdClicked", () -> {
                Logger.adFlow(TAG, "onAdClicked (rewarded), adUnitId=" + adUnitId);
                ShowCallback callback = callbackFor(ad, FullscreenShows.NORMAL);
                if (callback != null) {
                    safeUserCallback("ShowCallback.onAdClicked", () -> callback.onAdClicked(buildAdInfo(ad)));
                }
            });
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            runMaxCallbackOnMain("MAX rewarded onAdHidden", () -> {
                Logger.adFlow(TAG, "onAdHidden (rewarded), adUnitId=" + adUnitId);
                ShowCallback callback = callbackFor(ad, FullscreenShows.CLOSE);
                if (callback != null) {
                    safeUserCallback("ShowCallback.onAdHidden", () -> callback.onAdHidden(buildAdInfo(ad)));
                }
            });
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            runMaxCallbackOnMain("MAX rewarded onUserRewarded", () -> {
                Logger.adFlow(TAG, "onUserRewarded (rewarded), adUnitId=" + adUnitId
                        + ", label=" + reward.getLabel() + ", amount=" + reward.getAmount());
                ShowCallback callback = callbackFor(ad, FullscreenShows.REWARD);
                if (callback != null) {
                    // Reward label and amount are copied onto the ad info before the host is
                    // called.
                    AdInfo info = buildAdInfo(ad);
                    info.rewardLabel = reward.getLabel();
                    info.rewardAmount = reward.getAmount();
                    safeUserCallback("ShowCallback.onUserRewarded", () -> callback.onUserRewarded(info));
                }
            });
        }

        @Override
        public void onAdRevenuePaid(MaxAd ad) {
            runMaxCallbackOnMain("MAX rewarded onAdRevenuePaid", () -> {
                ShowCallback callback = callbackFor(ad, FullscreenShows.REVENUE);
                if (callback != null) {
                    safeUserCallback("ShowCallback.onAdRevenuePaid",
                            () -> callback.onAdRevenuePaid(buildRevenueInfo(ad)));
                }
            });
        }
    }

    /**
     * Interstitial counterpart of the rewarded wrapper with the same load, replacement and show
     * rules; it gates on the "interstitial" channel and has no reward event.
     */
    private class InterstitialListenerWrapper implements MaxAdListener, MaxAdRevenueListener,
            MaxAdExpirationListener {

        private MaxAd loadedAd;
        private final FullscreenLoadCallbacks<MaxAd> loads = new FullscreenLoadCallbacks<>();
        private final FullscreenShows<MaxAd> shows = new FullscreenShows<>();
        private final String adUnitId;

        InterstitialListenerWrapper(String adUnitId, LoadCallback loadCallback, ShowCallback showCallback) {
            this.adUnitId = adUnitId;
            loads.bind(loadCallback);
        }

        private ShowCallback callbackFor(MaxAd ad, int kind) {
            return shows.forEvent(ad, kind);
        }

        @Override
        public void onExpiredAdReloaded(MaxAd expiredAd, MaxAd newAd) {
            runMaxCallbackOnMain("MAX expired material replacement", () -> {
                // Accepts a replacement only for the current cached object of this unit, as in the
                // rewarded wrapper.
                if (loadedAd != expiredAd || !adUnitId.equals(newAd.getAdUnitId())) {
                    return;
                }
                LoadCallback replacementReceiver = loads.cacheReceiver();
                loadedAd = newAd;
                boolean authorized = false;
                try {
                    authorized = channelReady(adUnitId, "interstitial") && replacementReceiver != null && replacementReceiver.onCachedAdReplaced(buildAdInfo(newAd));
                } catch (Throwable throwable) {
                    logThrowable("MAX replacement rejected", throwable);
                }
                // Retiring clears cacheReceiver, so the accepted receiver must be restored
                // afterwards.
                loads.retire(expiredAd);
                if (authorized) {
                    loads.cacheReceiver = replacementReceiver;
                } else {
                    loadedAd = null;
                    loads.cacheReceiver = null;
                }
            });
        }

        @Override
        public void onAdLoaded(MaxAd ad) {
            runMaxCallbackOnMain("MAX interstitial onAdLoaded", () -> {
                Logger.adFlow(TAG, "onAdLoaded (interstitial), adUnitId=" + adUnitId);
                // Ignores fills while the interstitial channel is not ready, leaving the load
                // receivers untouched.
                if (!channelReady(adUnitId, "interstitial")) {
                    Logger.adFlow(TAG, "ignore fill while channel not ready, unit=" + adUnitId);
                    return;
                }
                LoadCallback callback = loads.takeSuccess(ad);
                if (callback != null) {
                    loadedAd = ad;
                    safeUserCallback("LoadCallback.onAdLoaded",
                            () -> callback.onAdLoaded(buildAdInfo(ad)));
                }
            });
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            runMaxCallbackOnMain("MAX interstitial onAdLoadFailed", () -> {
                Logger.adFlow(TAG, "onAdLoadFailed (interstitial), adUnitId=" + adUnitId
                        + ", code=" + error.getCode() + ", msg=" + error.getMessage());
                LoadCallback callback = loads.takeFailure();
                if (callback != null) {
                    AdError adError = new AdError(error.getCode(), error.getMessage());
                    adError.mediatedNetworkErrorCode = error.getMediatedNetworkErrorCode();
                    adError.mediatedNetworkErrorMessage = error.getMediatedNetworkErrorMessage();
                    notifyLoadFailed(callback, adError);
                }
            });
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            runMaxCallbackOnMain("MAX interstitial onAdDisplayed", () -> {
                Logger.adFlow(TAG, "onAdDisplayed (interstitial), adUnitId=" + adUnitId);
                ShowCallback callback = callbackFor(ad, FullscreenShows.DISPLAY);
                if (callback != null) {
                    safeUserCallback("ShowCallback.onAdDisplayed",
                            () -> callback.onAdDisplayed(buildAdInfo(ad)));
                }
            });
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            runMaxCallbackOnMain("MAX interstitial onAdDisplayFailed", () -> {
                Logger.adFlow(TAG, "onAdDisplayFailed (interstitial), adUnitId=" + adUnitId
                        + ", code=" + error.getCode() + ", msg=" + error.getMessage());
                // Uses the same fallback to the single open dispatch window, and the same -23
                // material restore, as the rewarded wrapper.
                ShowCallback callback = callbackFor(ad, FullscreenShows.FAILED);
                if (callback == null && adUnitId.equals(ad.getAdUnitId())) {
                    callback = shows.forDispatchRejection(error.getCode());
                    if (callback != null) {
                        Logger.adFlow(TAG, "repeat rejection matched dispatch window, adUnitId=" + adUnitId);
                    }
                }
                if (callback != null) {
                    if (restoreRejectedMaterial(ad, error.getCode(), callback, shows, loads)) {
                        Logger.adFlow(TAG, "restore unused rejected material, adUnitId=" + adUnitId);
                    }
                    AdError adError = new AdError(error.getCode(), error.getMessage());
                    adError.channelDisplayFailure = true;
                    adError.mediatedNetworkErrorCode = error.getMediatedNetworkErrorCode();
                    adError.mediatedNetworkErrorMessage = error.getMediatedNetworkErrorMessage();
                    notifyDisplayFailed(callback, adError);
                }
            });
        }

        @Override
        public void onAdClicked(MaxAd ad) {
            runMaxCallbackOnMain("MAX interstitial onAdClicked", () -> {
                Logger.adFlow(TAG, "onAdClicked (interstitial), adUnitId=" + adUnitId);
                ShowCallback callback = callbackFor(ad, FullscreenShows.NORMAL);
                if (callback != null) {
                    safeUserCallback("ShowCallback.onAdClicked", () -> callback.onAdClicked(buildAdInfo(ad)));
                }
            });
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            runMaxCallbackOnMain("MAX interstitial onAdHidden", () -> {
                Logger.adFlow(TAG, "onAdHidden (interstitial), adUnitId=" + adUnitId);
                ShowCallback callback = callbackFor(ad, FullscreenShows.CLOSE);
                if (callback != null) {
                    safeUserCallback("ShowCallback.onAdHidden", () -> callback.onAdHidden(buildAdInfo(ad)));
                }
            });
        }

        @Override
        public void onAdRevenuePaid(MaxAd ad) {
            runMaxCallbackOnMain("MAX interstitial onAdRevenuePaid", () -> {
                ShowCallback callback = callbackFor(ad, FullscreenShows.REVENUE);
                if (callback != null) {
                    safeUserCallback("ShowCallback.onAdRevenuePaid",
                            () -> callback.onAdRevenuePaid(buildRevenueInfo(ad)));
                }
            });
        }
    }

    /**
     * Shared by destroyOnMainThread; a throwing destroy is logged so the rest of the teardown is
     * unaffected.
     */
    private void destroyInterstitial(MaxInterstitialAd ad, String adUnitId) {
        try {
            ad.destroy();
        } catch (Throwable throwable) {
            logThrowable("MAX interstitial destroy failed, adUnitId=" + adUnitId, throwable);
        }
    }

    // ---------- helpers ----------

    private AdRevenueInfo buildRevenueInfo(MaxAd ad) {
        // Fullscreen callers pass no event id, so eventId stays null; banner callbacks use the
        // two-argument form.
        return buildRevenueInfo(ad, null);
    }

    private AdRevenueInfo buildRevenueInfo(MaxAd ad, String eventId) {
        AdRevenueInfo info = new AdRevenueInfo();
        fillFromMaxAd(info, ad);
        info.eventId = eventId;
        return info;
    }

    private AdInfo buildAdInfo(MaxAd ad) {
        return buildAdInfo(ad, null);
    }

    private AdInfo buildAdInfo(MaxAd ad, String eventId) {
        AdInfo info = new AdInfo();
        fillFromMaxAd(info, ad);
        info.eventId = eventId;
        return info;
    }

    /**
     * Copies ad metadata and revenue into the host info object. Format and waterfall fields stay
     * unset when MAX returns null for them, and size is copied only when present.
     */
    private static void fillFromMaxAd(AdInfo info, MaxAd ad) {
        info.adUnitId = ad.getAdUnitId();
        info.creativeId = ad.getCreativeId();
        info.adReviewCreativeId = ad.getAdReviewCreativeId();
        info.networkName = ad.getNetworkName();
        info.networkPlacement = ad.getNetworkPlacement();
        info.dspName = ad.getDspName();
        info.dspId = ad.getDspId();
        info.maxPlacement = ad.getPlacement();
        MaxAdFormat maxAdFormat = ad.getFormat();
        info.format = maxAdFormat != null ? maxAdFormat.getLabel() : null;
        MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
        if (waterfallInfo != null) {
            info.waterfallName = waterfallInfo.getName();
            info.waterfallLatencyMillis = waterfallInfo.getLatencyMillis();
        }
        info.requestLatencyMillis = ad.getRequestLatencyMillis();
        info.revenue = ad.getRevenue();
        info.currency = resolveCurrency(ad);
        info.revenuePrecision = ad.getRevenuePrecision();
        info.precision = normalizePrecision(info.revenuePrecision);
        if (ad.getSize() != null) {
            info.adWidthDp = ad.getSize().getWidth();
            info.adHeightDp = ad.getSize().getHeight();
        }
    }

    /**
     * Same copy for the revenue info type, without the ad size; the overload is chosen by the
     * static type of info.
     */
    private static void fillFromMaxAd(AdRevenueInfo info, MaxAd ad) {
        info.adUnitId = ad.getAdUnitId();
        info.creativeId = ad.getCreativeId();
        info.adReviewCreativeId = ad.getAdReviewCreativeId();
        info.networkName = ad.getNetworkName();
        info.networkPlacement = ad.getNetworkPlacement();
        info.dspName = ad.getDspName();
        info.dspId = ad.getDspId();
        info.maxPlacement = ad.getPlacement();
        MaxAdFormat maxAdFormat = ad.getFormat();
        info.format = maxAdFormat != null ? maxAdFormat.getLabel() : null;
        MaxAdWaterfallInfo waterfallInfo = ad.getWaterfall();
        if (waterfallInfo != null) {
            info.waterfallName = waterfallInfo.getName();
            info.waterfallLatencyMillis = waterfallInfo.getLatencyMillis();
        }
        info.requestLatencyMillis = ad.getRequestLatencyMillis();
        info.revenue = ad.getRevenue();
        info.currency = resolveCurrency(ad);
        info.revenuePrecision = ad.getRevenuePrecision();
        info.precision = normalizePrecision(info.revenuePrecision);
    }

    /**
     * Tries the "currency" ad value first, then "revenue_currency". An empty string counts as
     * missing, and null is returned when neither is set.
     */
    private static String resolveCurrency(MaxAd ad) {
        String currency = ad.getAdValue("currency");
        if (currency != null && !currency.isEmpty()) {
            return currency;
        }
        currency = ad.getAdValue("revenue_currency");
        if (currency != null && !currency.isEmpty()) {
            return currency;
        }
        return null;
    }

    /**
     * Normalized precision: {@code -1=unknown, 0=undefined, 1=estimated, 2=publisherDefined,
     * 3=exact}.
     */
    private static int normalizePrecision(String revenuePrecision) {
        // The match is exact and case-sensitive: "exact" gives 3, while "EXACT", null or "" give
        // -1.
        if (revenuePrecision == null || revenuePrecision.isEmpty()) {
            return -1;
        }
        switch (revenuePrecision) {
            case "undefined":
                return 0;
            case "estimated":
                return 1;
            case "publisher_defined":
                return 2;
            case "exact":
                return 3;
            default:
                return -1;
        }
    }

    /**
     * Null, finishing or destroyed Activities are rejected, and an exception while checking also
     * counts as invalid.
     */
    private static boolean isValidActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            return !activity.isFinishing() && !activity.isDestroyed();
        } catch (Throwable throwable) {
            logThrowable("Activity validation failed", throwable);
            return false;
        }
    }

    /**
     * Every MAX listener callback goes through here, so it runs on the main thread and its
     * exceptions, or a failure to schedule it, are logged instead of reaching the SDK.
     */
    private static void runMaxCallbackOnMain(String operation, Runnable action) {
        try {
            ThreadUtil.runOnMainThread(() -> {
                try {
                    action.run();
                } catch (Throwable throwable) {
                    logThrowable(operation + " failed", throwable);
                }
            });
        } catch (Throwable throwable) {
            logThrowable(operation + " scheduling failed", throwable);
        }
    }

    /**
     * Wraps every call into host code so a throwing host callback cannot break the adapter's own
     * state updates.
     */
    private static void safeUserCallback(String operation, Runnable callback) {
        try {
            callback.run();
        } catch (Throwable throwable) {
            logThrowable(operation + " threw", throwable);
        }
    }

    /**
     * Init failures always use code -1. The message comes from the throwable when it has one,
     * otherwise from the fallback, e.g. "Invalid Activity" when no throwable is given.
     */
    private static void notifyInitFailed(InitCallback callback, Throwable throwable,
            String fallbackMessage) {
        String errorMessage = throwable != null
                ? throwableMessage(throwable, fallbackMessage) : fallbackMessage;
        safeUserCallback("InitCallback.onInitFailed",
                () -> callback.onInitFailed(-1, errorMessage));
    }

    private static void notifyLoadFailed(LoadCallback callback, AdError error) {
        safeUserCallback("LoadCallback.onAdLoadFailed", () -> callback.onAdLoadFailed(error));
    }

    private static void notifyDisplayFailed(ShowCallback callback, AdError error) {
        safeUserCallback("ShowCallback.onAdDisplayFailed", () -> callback.onAdDisplayFailed(error));
    }

    private static void notifyConsentDismissed(ConsentFormCallback callback, AdError error) {
        safeUserCallback("ConsentFormCallback.onConsentFormDismissed",
                () -> callback.onConsentFormDismissed(error));
    }

    private static String throwableMessage(Throwable throwable, String fallbackMessage) {
        String message = throwable.getMessage();
        return message != null ? message : fallbackMessage;
    }

    /**
     * Swallows logger failures so the catch blocks that call this cannot throw in turn.
     */
    private static void logThrowable(String message, Throwable throwable) {
        try {
            Logger.e(TAG, message, throwable);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the rejected ad to the load binding when the error code is -23, the show binding
     * allows it, and the ad was marked consumed.
     */
    static <T> boolean restoreRejectedMaterial(T ad, int errorCode, ShowCallback callback,
            FullscreenShows<T> shows, FullscreenLoadCallbacks<T> loads) {
        // Short-circuit order matters: the consumed list is changed only after the error code and
        // the show entries allow it. Example: code -24 stops at the first test, and nothing is
        // restored.
        return errorCode == -23
                && shows.canRestoreRejectedMaterial(ad, callback) && loads.restoreRejected(ad);
    }
}
