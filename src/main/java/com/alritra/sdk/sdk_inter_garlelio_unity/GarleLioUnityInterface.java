/*
 * Bridges static calls from Unity to the GarleLio SDK singletons and turns SDK callbacks into
 * events sent through GarleLioUnityCallback.dispatch. Each event carries the current listener key,
 * an ad type, an event name, an ad mid and a JSON extra. Most activity-bound calls go through
 * runOnUiThreadSafely, which runs them on the UI thread with the current Unity activity. When no
 * usable activity exists, that helper reports a failure event instead. Banner calls go through a
 * main-looper queue in call order and share the overlay and banner view held in static fields.
 * Each queued banner command first drops an overlay left behind by an activity that is no longer
 * current.
 */
package com.alritra.sdk.sdk_inter_garlelio_unity;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.garlelio.sdk.GarleLioConfig;
import com.garlelio.sdk.GarleLioSdk;
import com.garlelio.sdk.ad.AdValue;
import com.garlelio.sdk.ad.AdValueInfo;
import com.garlelio.sdk.ad.AdValueSnapshot;
import com.garlelio.sdk.ad.BannerAd;
import com.garlelio.sdk.ad.BannerConfiguration;
import com.garlelio.sdk.ad.InterstitialAd;
import com.garlelio.sdk.ad.RewardAd;
import com.garlelio.sdk.ad.TDKBannerView;
import com.garlelio.sdk.ad.callback.AdError;
import com.garlelio.sdk.ad.callback.AdLoadInfo;
import com.garlelio.sdk.ad.callback.AdRevenueInfo;
import com.garlelio.sdk.ad.callback.AdRewardInfo;
import com.garlelio.sdk.ad.callback.AdShowInfo;
import com.garlelio.sdk.ad.callback.BannerAdCallback;
import com.garlelio.sdk.ad.callback.InitCallback;
import com.garlelio.sdk.ad.callback.InterstitialAdLoadCallback;
import com.garlelio.sdk.ad.callback.InterstitialAdShowCallback;
import com.garlelio.sdk.ad.callback.RewardedAdLoadCallback;
import com.garlelio.sdk.ad.callback.RewardedAdShowCallback;
import com.garlelio.sdk.consent.GarleLioConsentConfig;
import com.garlelio.sdk.consent.ConsentManager;
import com.garlelio.sdk.consent.ConsentStatus;
import com.garlelio.sdk.consent.ExternalConsentConfig;
import com.garlelio.sdk.consent.MaxConsentConfig;
import com.alritra.sdk.sdk_inter_layer.TyCommonParams;
import com.unity3d.player.UnityPlayer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static bridge between Unity and the GarleLio SDK. Every outcome is sent back as an event to the
 * current listener key, tagged with an ad type and an event name.
 */
public final class GarleLioUnityInterface {

    private static final String TAG = "GarleLioUnityInterface";

    /**
     * Listener key used until setEventListenerKey is given a non-empty key, and restored whenever
     * it is given null or an empty string.
     */
    private static final String DEFAULT_EVENT_LISTENER_KEY = "AdEventListener";

    /**
     * Banner commands are posted to this main-looper handler and run one after another in posting
     * order, so a createBanner queued before showBanner has built the overlay by the time
     * showBanner reads it.
     */
    private static final Handler BANNER_MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Posting happens under this lock, so banner commands from concurrent callers are enqueued one
     * at a time.
     */
    private static final Object BANNER_COMMAND_LOCK = new Object();

    private GarleLioUnityInterface() {
    }

    /**
     * These strings are sent to Unity as event names, so renaming one changes what the Unity side
     * receives.
     */
    private static final String EVENT_INITIALIZED = "initialized";
    private static final String EVENT_GATHER_CONSENT_COMPLETED = "gatherConsentCompleted";
    private static final String EVENT_PRIVACY_OPTIONS_COMPLETED = "privacyOptionsCompleted";
    private static final String EVENT_LOADED = "loaded";
    private static final String EVENT_LOAD_FAILED = "loadFailed";
    private static final String EVENT_DISPLAYED = "displayed";
    private static final String EVENT_DISPLAY_FAILED = "displayFailed";
    private static final String EVENT_CLICKED = "clicked";
    private static final String EVENT_HIDDEN = "hidden";
    private static final String EVENT_USER_REWARDED = "userRewarded";
    private static final String EVENT_REVENUE_PAID = "revenuePaid";
    private static final String EVENT_CREATE_FAILED = "createFailed";
    private static final String EVENT_EXPANDED = "expanded";
    private static final String EVENT_COLLAPSED = "collapsed";

    /**
     * Ad type tags sent with each event: "sdk" for initialization, "consent" for consent flows,
     * and one tag per ad format.
     */
    private static final String AD_TYPE_SDK = "sdk";
    private static final String AD_TYPE_CONSENT = "consent";
    private static final String AD_TYPE_INTERSTITIAL = "interstitial";
    private static final String AD_TYPE_REWARDED = "rewarded";
    private static final String AD_TYPE_BANNER = "banner";

    /**
     * Overlay attached to the activity content view and the banner inside it. Both are set and
     * cleared only by banner commands on the main thread, and detachBannerOverlay resets both to
     * null.
     */
    private static FrameLayout sBannerOverlay;
    private static TDKBannerView sBannerView;
    /**
     * Volatile because SDK callbacks may run on other threads and read the key when they dispatch,
     * not when they are created. Changing the key therefore redirects later events, including
     * those of ads requested earlier.
     */
    private static volatile String sEventListenerKey = DEFAULT_EVENT_LISTENER_KEY;

    /**
     * Parses the init JSON on the calling thread, then calls the SDK init on the UI thread. The
     * outcome always comes back as one "initialized" event whose extra holds "success" and, on
     * failure, "errorCode" and "errorMessage".
     */
    public static void initializeSdk(final String paramsJson) {
        Log.i(TAG, "initializeSdk requested");
        final GarleLioConfig config;
        try {
            config = buildConfig(paramsJson);
        } catch (Throwable t) {
            Log.e(TAG, "initializeSdk parse params failed", t);
            // Malformed JSON, for example "{appId:", is reported as a failed init with code -1 and
            // the parser's message, and the SDK is never called.
            dispatchInitFailed(-1, "invalid init params: " + safeThrowableMessage(t));
            return;
        }
        // If there is no valid activity, or scheduling or init throws, dispatchInitFailed reports
        // code -1 in place of the SDK's own callback.
        runOnUiThreadSafely("initializeSdk", () -> dispatchInitFailed(-1, "no valid current activity"), activity -> GarleLioSdk.getInstance().init(
                config,
                activity,
                new InitCallback() {
                    @Override
                    public void onInitSuccess() {
                        JSONObject extra = new JSONObject();
                        try {
                            // A JSONException here only leaves the key out; the event is still
                            // dispatched.
                            extra.put("success", true);
                        } catch (Exception ignored) {
                        }
                        GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_SDK, EVENT_INITIALIZED, "", extra);
                    }

                    @Override
                    public void onInitFailed(int errorCode, String errorMessage) {
                        dispatchInitFailed(errorCode, errorMessage);
                    }
                }
        ));
    }

    /**
     * Any Throwable from the SDK is logged and swallowed, so a Unity call never fails on it.
     */
    public static void setDebugMode(boolean enabled) {
        try {
            GarleLioSdk.getInstance().setDebugMode(enabled);
        } catch (Throwable t) {
            Log.w(TAG, "setDebugMode skipped: " + t.getMessage());
        }
    }

    /**
     * The timestamp is forwarded unchanged in milliseconds; failures are only logged.
     */
    public static void setUserRegisterTimestamp(long registerTimestampMs) {
        try {
            GarleLioSdk.getInstance().setUserRegisterTimestamp(registerTimestampMs);
            Log.i(TAG, "setUserRegisterTimestamp forwarded: " + registerTimestampMs);
        } catch (Throwable t) {
            Log.w(TAG, "setUserRegisterTimestamp skipped: " + t.getMessage());
        }
    }

    /**
     * This method and the next two wrap nothing in a try, so any exception from the SDK reaches
     * the Unity caller.
     */
    public static void setHasUserConsent(boolean hasUserConsent) {
        GarleLioSdk.getInstance().setHasUserConsent(hasUserConsent);
    }

    public static void setDoNotSell(boolean doNotSell) {
        GarleLioSdk.getInstance().setDoNotSell(doNotSell);
    }

    public static void finishCustomConsent(boolean approved) {
        GarleLioSdk.getInstance().finishCustomConsent(approved);
    }

    public static void setCustomConsentListener(boolean enabled) {
        // When enabled, the SDK gets a listener that sends "customConsentRequired" under the
        // consent type with a null mid and a null extra. When disabled, null is passed as the
        // listener.
        GarleLioSdk.getInstance().setCustomConsentListener(enabled ? () -> GarleLioUnityCallback.dispatch(
                sEventListenerKey,
                AD_TYPE_CONSENT,
                "customConsentRequired",
                null,
                null
        ) : null);
    }

    /**
     * Without a valid activity this only logs; unlike the consent forms, no event is sent to
     * Unity.
     */
    public static void updateExternalConsentState(boolean canRequestAds) {
        runOnUiThreadSafely(
                "updateExternalConsentState",
                () -> Log.w(TAG, "updateExternalConsentState skipped: no valid current activity"),
                activity -> GarleLioSdk.getInstance().updateExternalConsentState(activity, canRequestAds)
        );
    }

    /**
     * The event data must be a JSON object whose values are all strings. Anything else drops the
     * whole event with a warning, and the SDK is never called.
     */
    public static void trackMaxEvent(String eventName, String eventDataJson) {
        final Map<String, String> eventData;
        try {
            // For example {"level":"3"} passes, while {"level":3}, an empty string or malformed
            // JSON throws and is ignored. A null string passes a null map on to the SDK.
            eventData = parseStringMap(eventDataJson);
        } catch (Exception e) {
            Log.w(TAG, "trackMaxEvent ignored: eventData must contain only string values");
            return;
        }
        try {
            GarleLioSdk.getInstance().trackMaxEvent(eventName, eventData);
        } catch (Throwable t) {
            Log.w(TAG, "trackMaxEvent skipped: " + t.getMessage());
        }
    }

    /**
     * Null or empty input falls back to the default key instead of clearing it.
     */
    public static void setEventListenerKey(String eventListenerKey) {
        sEventListenerKey = TextUtils.isEmpty(eventListenerKey) ? DEFAULT_EVENT_LISTENER_KEY : eventListenerKey;
        Log.i(TAG, "setEventListenerKey: " + sEventListenerKey);
    }

    /**
     * Empty or null ids are not forwarded, so an id set earlier stays in place in the SDK.
     */
    public static void setUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            Log.w(TAG, "setUserId ignored: empty userId");
            return;
        }
        try {
            GarleLioSdk.getInstance().setUserId(userId);
            Log.i(TAG, "setUserId: " + userId);
        } catch (Throwable t) {
            Log.w(TAG, "setUserId skipped: " + t.getMessage());
        }
    }

    public static void setUserNumber(String userNumber) {
        // Null, blank or unparsable input passes null to the SDK. For example "12.50" becomes
        // 12.50 with scale 2, "1e3" becomes 1E+3, and "abc" becomes null.
        BigDecimal value = null;
        if (userNumber != null && !userNumber.trim().isEmpty()) {
            try {
                // Parse from the string to keep the exact decimal value.
                value = new BigDecimal(userNumber);
            } catch (RuntimeException ignored) {
                // Invalid numbers fall back to null.
            }
        }
        GarleLioSdk.getInstance().setUserNumber(value);
    }

    public static void setCustomData(String customData) {
        GarleLioSdk.getInstance().setCustomData(customData);
    }

    /**
     * Shows the consent form on the UI thread and reports "gatherConsentCompleted". With no
     * activity, the status is looked up from the SDK and the event carries the error message.
     */
    public static void gatherConsent() {
        runOnUiThreadSafely("gatherConsent", () -> dispatchConsentResult(EVENT_GATHER_CONSENT_COMPLETED, null, "no valid current activity"), activity -> GarleLioSdk.getInstance().showConsentForm(
                activity,
                (status, errorMessage) -> dispatchConsentResult(EVENT_GATHER_CONSENT_COMPLETED, status, errorMessage)
        ));
    }

    /**
     * Same flow as gatherConsent, but for the privacy options form, reported as
     * "privacyOptionsCompleted".
     */
    public static void showPrivacyOptions() {
        runOnUiThreadSafely("showPrivacyOptions", () -> dispatchConsentResult(EVENT_PRIVACY_OPTIONS_COMPLETED, null, "no valid current activity"), activity -> GarleLioSdk.getInstance().showPrivacyOptionsForm(
                activity,
                (status, errorMessage) -> dispatchConsentResult(EVENT_PRIVACY_OPTIONS_COMPLETED, status, errorMessage)
        ));
    }

    /**
     * Runs on the calling thread. It returns false when there is no current activity or the SDK
     * throws, so false can also mean "could not be determined".
     */
    public static boolean isPrivacyOptionsRequired() {
        Activity activity = currentActivity();
        if (activity == null) {
            return false;
        }
        try {
            return GarleLioSdk.getInstance().isConsentFormRequired(activity);
        } catch (Throwable t) {
            Log.e(TAG, "isPrivacyOptionsRequired failed", t);
            return false;
        }
    }

    /**
     * Returns JSON with an "interstitial" and a "rewarded" entry, each holding a lowercase value
     * tag and the highest eCPM or JSON null.
     */
    public static String getAdValueSnapshot() {
        try {
            AdValueSnapshot snapshot = GarleLioSdk.getInstance().getAdValueSnapshot();
            JSONObject root = new JSONObject();
            root.put("interstitial", encodeAdValue(snapshot.getInterstitial()));
            root.put("rewarded", encodeAdValue(snapshot.getRewarded()));
            return root.toString();
        } catch (Throwable t) {
            Log.e(TAG, "getAdValueSnapshot failed", t);
            // Same shape as a normal result, so Unity can parse it without a separate error path.
            return "{\"interstitial\":{\"value_tag\":\"unknown\",\"highest_ecpm\":null},"
                    + "\"rewarded\":{\"value_tag\":\"unknown\",\"highest_ecpm\":null}}";
        }
    }

    /**
     * The enum name is lowercased with Locale.ROOT so the tag does not change with the device
     * language. A null highest eCPM is written as JSON null, so the key is always present.
     */
    private static JSONObject encodeAdValue(AdValueInfo info) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("value_tag", info.getValueTag().name().toLowerCase(Locale.ROOT));
        item.put("highest_ecpm", info.getHighestEcpm() == null ? JSONObject.NULL : info.getHighestEcpm());
        return item;
    }

    /**
     * Maps the SDK status to "pending", "obtained", "not_required" or "unknown", and returns
     * "unknown" when the SDK throws.
     */
    public static String getConsentStatus() {
        try {
            return mapConsentStatus(GarleLioSdk.getInstance().getConsentStatus());
        } catch (Throwable t) {
            Log.e(TAG, "getConsentStatus failed", t);
            return "unknown";
        }
    }

    /**
     * Returns false when the SDK throws, so false does not prove that init was never called.
     */
    public static boolean isSdkInitialized() {
        try {
            return GarleLioSdk.getInstance().isSdkInitialized();
        } catch (Throwable t) {
            Log.e(TAG, "isSdkInitialized failed", t);
            return false;
        }
    }

    /**
     * A null position is sent to the SDK as "". The raw position is kept for event extras, where
     * withPosition leaves the key out for null or "".
     */
    public static void loadInterstitial(final String position) {
        final String safePosition = safePlacement(position);
        runOnUiThreadSafely(
                "loadInterstitial",
                () -> InterstitialAd.getInstance().load(new InterstitialAd.LoadRequest(null, safePosition, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AdLoadInfo adInfo) {
                    }

                    @Override
                    public void onAdLoadFailed(AdError error) {
                        dispatchShowFailedLike(AD_TYPE_INTERSTITIAL, EVENT_LOAD_FAILED, -1, "no valid current activity", position);
                    }
                })),
                activity -> InterstitialAd.getInstance().load(new InterstitialAd.LoadRequest(activity, safePosition, interstitialLoadCallback(position)))
        );
    }

    /**
     * Returns false when the SDK throws.
     */
    public static boolean isInterstitialReady() {
        try {
            return InterstitialAd.getInstance().isReady();
        } catch (Throwable t) {
            Log.e(TAG, "isInterstitialReady failed", t);
            return false;
        }
    }

    /**
     * Without a valid activity, or if show throws, Unity gets a displayFailed event with code -1.
     */
    public static void showInterstitial(final String position) {
        final String safePosition = safePlacement(position);
        runOnUiThreadSafely("showInterstitial", () -> dispatchShowFailedLike(AD_TYPE_INTERSTITIAL, EVENT_DISPLAY_FAILED, -1, "no valid current activity", position), activity -> InterstitialAd.getInstance().show(new InterstitialAd.ShowRequest(activity, safePosition, interstitialShowCallback(position))));
    }

    /**
     * Mirrors loadInterstitial for rewarded ads, including the null-activity load on the failure
     * path.
     */
    public static void loadRewarded(final String position) {
        final String safePosition = safePlacement(position);
        runOnUiThreadSafely(
                "loadRewarded",
                () -> RewardAd.getInstance().load(new RewardAd.LoadRequest(null, safePosition, new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AdLoadInfo adInfo) {
                    }

                    @Override
                    public void onAdLoadFailed(AdError error) {
                        dispatchShowFailedLike(AD_TYPE_REWARDED, EVENT_LOAD_FAILED, -1, "no valid current activity", position);
                    }
                })),
                activity -> RewardAd.getInstance().load(new RewardAd.LoadRequest(activity, safePosition, rewardedLoadCallback(position)))
        );
    }

    public static boolean isRewardedReady() {
        try {
            return RewardAd.getInstance().isReady();
        } catch (Throwable t) {
            Log.e(TAG, "isRewardedReady failed", t);
            return false;
        }
    }

    /**
     * Without a valid activity, or if show throws, Unity gets a rewarded displayFailed event with
     * code -1.
     */
    public static void showRewarded(final String position) {
        final String safePosition = safePlacement(position);
        runOnUiThreadSafely("showRewarded", () -> dispatchShowFailedLike(AD_TYPE_REWARDED, EVENT_DISPLAY_FAILED, -1, "no valid current activity", position), activity -> RewardAd.getInstance().show(new RewardAd.ShowRequest(activity, safePosition, rewardedShowCallback(position))));
    }

    /**
     * Queues a command that replaces any existing banner with a new one in a hidden overlay. The
     * overlay stays hidden until showBanner, and the first load is posted afterwards. position
     * selects the gravity (see gravityFor), sizeWidthDp sets the container width, and adaptiveType
     * is mapped by mapAdaptiveType.
     */
    public static void createBanner(int position,
                                    int adaptiveType,
                                    int sizeWidthDp,
                                    int maxHeightDp,
                                    int backgroundColorArgb) {
        // This failure runs when posting fails or the command throws, for example when
        // attachBannerOverlay finds no content view. Both give Unity a banner createFailed event.
        enqueueBannerCommand(
                "createBanner",
                () -> dispatchShowFailedLike(
                        AD_TYPE_BANNER,
                        EVENT_CREATE_FAILED,
                        -1,
                        "no valid current activity",
                        null
                ),
                () -> {
                    Activity activity = currentActivity();
                    if (!isValidActivity(activity)) {
                        dispatchShowFailedLike(
                                AD_TYPE_BANNER,
                                EVENT_CREATE_FAILED,
                                -1,
                                "no valid current activity",
                                null
                        );
                        return;
                    }

                    // The previous banner is destroyed before the new overlay is attached, so at
                    // most one banner lives in the SDK at a time.
                    BannerAd.getInstance().destroy();
                    FrameLayout container = attachBannerOverlay(
                            activity,
                            position,
                            sizeWidthDp,
                            adaptiveType
                    );
                    BannerConfiguration configuration = new BannerConfiguration(
                            mapAdaptiveType(adaptiveType),
                            maxHeightDp
                    );
                    TDKBannerView banner = BannerAd.getInstance()
                            .create(configuration, bannerCallback());
                    // A null banner removes the fresh overlay again. No createFailed is sent from
                    // here, so any report of this case comes from the SDK callback.
                    if (banner == null) {
                        detachBannerOverlay();
                        return;
                    }

                    // The colour is a packed ARGB int, for example 0xFF000000 for opaque black.
                    banner.setBackgroundColor(backgroundColorArgb);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER
                    );
                    container.addView(banner, layoutParams);
                    // Stored so the posted load below, auto-refresh and stale cleanup can tell
                    // which banner is current.
                    sBannerView = banner;

                    // Start the first load on a later main-loop pass, only if
                    // this banner is still the current one.
                    container.post(() -> {
                        if (sBannerView == banner) {
                            BannerAd.getInstance().loadInternal("");
                        }
                    });
                }
        );
    }

    /**
     * Requests a load with an empty placement. There is no failure callback, so a scheduling
     * failure is only logged.
     */
    public static void loadBanner() {
        enqueueBannerCommand("loadBanner", null, () -> BannerAd.getInstance().loadInternal(""));
    }

    /**
     * Runs on the calling thread, so the request is tracked even if the queued visibility change
     * later finds no overlay.
     */
    public static void showBanner() {
        // Report the show request right away, before the visibility change is queued.
        BannerAd.getInstance().trackShowRequested(currentActivity());
        enqueueBannerCommand("showBanner", null, () -> {
            // Does nothing when no banner has been created or the overlay was dropped as stale.
            FrameLayout overlay = sBannerOverlay;
            if (overlay != null) {
                overlay.setVisibility(View.VISIBLE);
            }
        });
    }

    public static void hideBanner() {
        // GONE also removes the overlay from layout; the banner and its auto-refresh are left as
        // they are.
        enqueueBannerCommand("hideBanner", null, () -> {
            FrameLayout overlay = sBannerOverlay;
            if (overlay != null) {
                overlay.setVisibility(View.GONE);
            }
        });
    }

    public static void startBannerAutoRefresh() {
        // Does nothing until createBanner has stored a banner view.
        enqueueBannerCommand("startBannerAutoRefresh", null, () -> {
            TDKBannerView banner = sBannerView;
            if (banner != null) {
                banner.startAutoRefresh();
            }
        });
    }

    public static void stopBannerAutoRefresh() {
        // Does nothing until createBanner has stored a banner view.
        enqueueBannerCommand("stopBannerAutoRefresh", null, () -> {
            TDKBannerView banner = sBannerView;
            if (banner != null) {
                banner.stopAutoRefresh();
            }
        });
    }

    public static void destroyBanner() {
        // Destroys the SDK banner, then detaches the overlay. Calling it with no banner only
        // repeats the null resets.
        enqueueBannerCommand("destroyBanner", null, () -> {
            BannerAd.getInstance().destroy();
            sBannerView = null;
            detachBannerOverlay();
        });
    }

    public static void showMediationDebugger() {
        // Has no failure callback, so a missing activity is only logged.
        runOnUiThreadSafely("showMediationDebugger", null, activity -> GarleLioSdk.getInstance().showMediationDebugger(activity));
    }

    /**
     * Builds a load callback that reports loaded with the ad's mid and value fields, or loadFailed
     * with the SDK code and message, each tagged with the caller's position.
     */
    private static InterstitialAdLoadCallback interstitialLoadCallback(final String position) {
        return new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(AdLoadInfo adInfo) {
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_INTERSTITIAL, EVENT_LOADED, midOf(adInfo.adValue), adValueExtra(adInfo.adValue, position));
            }

            @Override
            public void onAdLoadFailed(AdError error) {
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_INTERSTITIAL, EVENT_LOAD_FAILED, "", errorExtra(error.errorCode, error.errorMessage, position));
            }
        };
    }

    /**
     * Builds a show callback that forwards shown, clicked, closed, show-failed and revenue-paid as
     * displayed, clicked, hidden, displayFailed and revenuePaid.
     */
    private static InterstitialAdShowCallback interstitialShowCallback(final String position) {
        return new InterstitialAdShowCallback() {
            @Override
            public void onAdShown(AdShowInfo adInfo) {
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_INTERSTITIAL, EVENT_DISPLAYED, midOf(adInfo.adValue), adValueExtra(adInfo.adValue, position));
            }

            @Override
            public void onAdClicked(AdShowInfo adInfo) {
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_INTERSTITIAL, EVENT_CLICKED, midOf(adInfo.adValue), adValueExtra(adInfo.adValue, position));
            }

            @Override
            public void onAdClosed(AdShowInfo adInfo) {
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_INTERSTITIAL, EVENT_HIDDEN, midOf(adInfo.adValue), adValueExtra(adInfo.adValue, position));
            }

            @Override
            public void onAdShowFailed(AdError error) {
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_INTERSTITIAL, EVENT_DISPLAY_FAILED, "", errorExtra(error.errorCode, error.errorMessage, position));
            }

            @Override
            public void onAdRevenuePaid(AdRevenueInfo adInfo) {
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_INTERSTITIAL, EVENT_REVENUE_PAID, midOf(adInfo.adValue), adValueExtra(adInfo.adValue, position));
            }
        };
    }

    /**
     * Rewarded counterpart of interstitialLoadCallback, with the same extras.
     */
    private static RewardedAdLoadCallback rewardedLoadCallback(final String position) {
        return new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(AdLoadInfo adInfo) {
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_REWARDED, EVENT_LOADED, midOf(adInfo.adValue), adValueExtra(adInfo.adValue, position));
            }

            @Override
            public void onAdLoadFailed(AdError error) {
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_REWARDED, EVENT_LOAD_FAILED, "", errorExtra(error.errorCode, error.errorMessage, position));
            }
        };
    }

    /**
     * Builds the rewarded show callback. On top of the interstitial events, it adds userRewarded,
     * which carries the reward label and amount.
     */
    private static RewardedAdShowCallback rewardedShowCallback(final String position) {
        return new RewardedAdShowCallback() {
            @Override
            public void onAdShown(AdShowInfo adInfo) {
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_REWARDED, EVENT_DISPLAYED, midOf(adInfo.adValue), adValueExtra(adInfo.adValue, position));
            }

            @Override
            public void onAdClicked(AdShowInfo adInfo) {
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_REWARDED, EVENT_CLICKED, midOf(adInfo.adValue), adValueExtra(adInfo.adValue, position));
            }

            @Override
            public void onAdRewarded(AdRewardInfo rewardInfo) {
                // A null label is sent as "" so Unity always finds the key. If the puts fail, the
                // reward is still dispatched without them.
                JSONObject extra = adValueExtra(rewardInfo.adValue, position);
                try {
                    extra.put("rewardLabel", rewardInfo.rewardLabel != null ? rewardInfo.rewardLabel : "");
                    extra.put("rewardAmount", rewardInfo.rewardAmount);
                } catch (Exception ignored) {
                }
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_REWARDED, EVENT_USER_REWARDED, midOf(rewardInfo.adValue), extra);
            }

            // Video completion is not forwarded to Unity.
            @Override
            public void onAdVideoCompleted(AdShowInfo adInfo) {
            }

            @Override
            public void onAdClosed(AdShowInfo adInfo) {
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_REWARDED, EVENT_HIDDEN, midOf(adInfo.adValue), adValueExtra(adInfo.adValue, position));
            }

            @Override
            public void onAdShowFailed(AdError error) {
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_REWARDED, EVENT_DISPLAY_FAILED, "", errorExtra(error.errorCode, error.errorMessage, position));
            }

            @Override
            public void onAdRevenuePaid(AdRevenueInfo adInfo) {
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_REWARDED, EVENT_REVENUE_PAID, midOf(adInfo.adValue), adValueExtra(adInfo.adValue, position));
            }
        };
    }

    /**
     * Builds the banner callback. Unlike the full-screen formats, the position in each extra is
     * the placement reported by the SDK, not a caller argument.
     */
    private static BannerAdCallback bannerCallback() {
        return new BannerAdCallback() {
            @Override
            public void onAdCreateFailed(AdError error) {
                // Create failures carry no placement, so the extra has only the error code and
                // message.
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_BANNER, EVENT_CREATE_FAILED, "", errorExtra(error.errorCode, error.errorMessage, null));
            }

            @Override
            public void onAdLoaded(AdLoadInfo adInfo) {
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_BANNER, EVENT_LOADED, midOf(adInfo.adValue), adValueExtra(adInfo.adValue, placementOf(adInfo.adValue)));
            }

            @Override
            public void onAdLoadFailed(AdError error) {
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_BANNER, EVENT_LOAD_FAILED, "", errorExtra(error.errorCode, error.errorMessage, error.placement));
            }

            @Override
            public void onAdDisplayFailed(AdError error) {
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_BANNER, EVENT_DISPLAY_FAILED, "", errorExtra(error.errorCode, error.errorMessage, error.placement));
            }

            @Override
            public void onAdClicked(AdShowInfo adInfo) {
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_BANNER, EVENT_CLICKED, midOf(adInfo.adValue), adValueExtra(adInfo.adValue, placementOf(adInfo.adValue)));
            }

            @Override
            public void onAdExpanded(AdShowInfo adInfo) {
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_BANNER, EVENT_EXPANDED, midOf(adInfo.adValue), adValueExtra(adInfo.adValue, placementOf(adInfo.adValue)));
            }

            @Override
            public void onAdCollapsed(AdShowInfo adInfo) {
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_BANNER, EVENT_COLLAPSED, midOf(adInfo.adValue), adValueExtra(adInfo.adValue, placementOf(adInfo.adValue)));
            }

            @Override
            public void onAdRevenuePaid(AdRevenueInfo adInfo) {
                GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_BANNER, EVENT_REVENUE_PAID, midOf(adInfo.adValue), adValueExtra(adInfo.adValue, placementOf(adInfo.adValue)));
            }
        };
    }

    /**
     * Builds the SDK config from Unity's JSON. Missing keys take these defaults: debug false,
     * hasUserConsent true, doNotSell false, consentMode "max" and consentTiming "atInit".
     */
    private static GarleLioConfig buildConfig(String paramsJson) throws Exception {
        // Null or empty input yields all defaults, and malformed JSON throws to initializeSdk.
        JSONObject params = TextUtils.isEmpty(paramsJson) ? new JSONObject() : new JSONObject(paramsJson);
        String appId = params.optString("appId", "");
        String projectId = params.optString("projectId", "");
        // Fall back to the common params when Unity does not pass explicit values.
        if (TextUtils.isEmpty(appId)) {
            appId = TyCommonParams.getInstance().getProperties("garlelio_appId", "");
        }
        if (TextUtils.isEmpty(projectId)) {
            projectId = TyCommonParams.getInstance().getProperties("garlelio_projectId", "");
        }
        boolean debug = params.optBoolean("debug", false);
        boolean hasUserConsent = params.optBoolean("hasUserConsent", true);
        boolean doNotSell = params.optBoolean("doNotSell", false);
        String consentMode = params.optString("consentMode", "max");
        String consentTiming = params.optString("consentTiming", "atInit");
        String privacyPolicyURL = params.optString("privacyPolicyURL", "");
        String termsOfServiceURL = params.optString("termsOfServiceURL", "");

        // Empty or missing entries in testDeviceIds are skipped, and a missing array gives an
        // empty list.
        List<String> testDeviceIds = new ArrayList<>();
        JSONArray testDeviceIdArray = params.optJSONArray("testDeviceIds");
        if (testDeviceIdArray != null) {
            for (int i = 0; i < testDeviceIdArray.length(); i++) {
                String deviceId = testDeviceIdArray.optString(i, null);
                if (!TextUtils.isEmpty(deviceId)) {
                    testDeviceIds.add(deviceId);
                }
            }
        }

        GarleLioConfig.Builder builder = new GarleLioConfig.Builder()
            .projectId(projectId)
            .appId(appId)
            .debug(debug)
                .testDeviceIds(testDeviceIds)
            .hasUserConsent(hasUserConsent)
            .doNotSell(doNotSell);

        // "external" and "sdk" are matched exactly. Any other value, including a missing one or
        // "Max", falls through to the max consent branch.
        if ("external".equals(consentMode)) {
            builder.externalConsent(new ExternalConsentConfig());
        } else if ("sdk".equals(consentMode)) {
            // The consent form is deferred only for "deferred". For example
            // {"consentMode":"sdk","consentTiming":"deferred"} gives new
            // GarleLioConsentConfig(true).
            boolean deferred = "deferred".equals(consentTiming);
            builder.garlelioConsent(new GarleLioConsentConfig(deferred));
        } else {
            // Empty URLs become null instead of being parsed into empty Uris.
            Uri privacyPolicyUri = TextUtils.isEmpty(privacyPolicyURL) ? null : Uri.parse(privacyPolicyURL);
            Uri termsOfServiceUri = TextUtils.isEmpty(termsOfServiceURL) ? null : Uri.parse(termsOfServiceURL);
            builder.maxConsent(new MaxConsentConfig(privacyPolicyUri, termsOfServiceUri));
        }
        return builder.build();
    }

    /**
     * Null input returns null instead of an empty map. Any non-string value, including a number,
     * boolean, nested object or JSON null, throws to the caller.
     */
    private static Map<String, String> parseStringMap(String json) throws Exception {
        if (json == null) {
            return null;
        }
        JSONObject object = new JSONObject(json);
        Map<String, String> result = new HashMap<>();
        Iterator<String> iterator = object.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object value = object.get(key);
            if (!(value instanceof String)) {
                throw new IllegalArgumentException("eventData value is not a string");
            }
            result.put(key, (String) value);
        }
        return result;
    }

    /**
     * Sends the same "initialized" event as a successful init, with success false and a null
     * message written as "".
     */
    private static void dispatchInitFailed(int errorCode, String errorMessage) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("success", false);
            extra.put("errorCode", errorCode);
            extra.put("errorMessage", errorMessage == null ? "" : errorMessage);
        } catch (Exception ignored) {
        }
        GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_SDK, EVENT_INITIALIZED, "", extra);
    }

    /**
     * With a null status, the current SDK status is looked up, or UNKNOWN is used if that throws.
     * Success is judged only by the message: for example a null status with "no valid current
     * activity" gives success false and errorCode -1.
     */
    private static void dispatchConsentResult(String eventName, ConsentStatus status, String errorMessage) {
        ConsentStatus safeStatus = status;
        if (safeStatus == null) {
            try {
                safeStatus = GarleLioSdk.getInstance().getConsentStatus();
            } catch (Throwable t) {
                safeStatus = ConsentStatus.UNKNOWN;
            }
        }
        boolean success = TextUtils.isEmpty(errorMessage);
        JSONObject extra = new JSONObject();
        try {
            extra.put("success", success);
            extra.put("status", mapConsentStatus(safeStatus));
            extra.put("canRequestAds", canRequestAds(safeStatus));
            extra.put("errorCode", success ? 0 : -1);
            extra.put("errorMessage", errorMessage == null ? "" : errorMessage);
        } catch (Exception ignored) {
        }
        GarleLioUnityCallback.dispatch(sEventListenerKey, AD_TYPE_CONSENT, eventName, "", extra);
    }

    /**
     * Sends an error event with an empty mid; used for failures found before the SDK is reached.
     */
    private static void dispatchShowFailedLike(String adType, String eventName, int errorCode, String errorMessage, String position) {
        GarleLioUnityCallback.dispatch(sEventListenerKey, adType, eventName, "", errorExtra(errorCode, errorMessage, position));
    }

    /**
     * When the consent manager has a regional flow configured, its canLoadAds decides, and it
     * returns false without a current activity. Otherwise only OBTAINED and NOT_REQUIRED allow
     * ads.
     */
    private static boolean canRequestAds(ConsentStatus status) {
        ConsentManager manager = ConsentManager.getInstance();
        if (manager.isRegionalFlowConfigured()) {
            Activity activity = UnityPlayer.currentActivity;
            return activity != null && manager.canLoadAds(activity);
        }
        return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
    }

    /**
     * REQUIRED, NOT_OBTAINED and PENDING all map to "pending", so Unity cannot tell them apart.
     * Null maps to "unknown".
     */
    private static String mapConsentStatus(ConsentStatus status) {
        if (status == null) {
            return "unknown";
        }
        switch (status) {
            case REQUIRED:
            case NOT_OBTAINED:
                return "pending";
            case PENDING:
                return "pending";
            case OBTAINED:
                return "obtained";
            case NOT_REQUIRED:
                return "not_required";
            case UNKNOWN:
            default:
                return "unknown";
        }
    }

    private static String safePlacement(String placement) {
        return placement == null ? "" : placement;
    }

    /**
     * Unity ints: 0 is NONE, 2 is INLINE, and 1 or any other value, for example 5, is ANCHORED.
     */
    private static BannerConfiguration.AdaptiveType mapAdaptiveType(int adaptiveType) {
        switch (adaptiveType) {
            case 0:
                return BannerConfiguration.AdaptiveType.NONE;
            case 2:
                return BannerConfiguration.AdaptiveType.INLINE;
            case 1:
            default:
                return BannerConfiguration.AdaptiveType.ANCHORED;
        }
    }

    /**
     * Adds a full-size overlay to the activity's content view, holding one container positioned by
     * gravity, and returns the container for the banner.
     */
    private static FrameLayout attachBannerOverlay(
            Activity activity,
            int position,
            int sizeWidthDp,
            int adaptiveType) {
        // Detaching first keeps a single overlay, even if this call then throws because the
        // content view is missing.
        detachBannerOverlay();
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) {
            throw new IllegalStateException("android.R.id.content is unavailable");
        }

        FrameLayout overlay = new FrameLayout(activity);
        // With clipToPadding off, the banner is not clipped where it reaches into the safe-area
        // padding.
        overlay.setClipToPadding(false);
        content.addView(
                overlay,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                )
        );
        // The overlay stays hidden until showBanner makes it visible.
        overlay.setVisibility(View.GONE);

        FrameLayout container = new FrameLayout(activity);
        // Converts dp to px and never lets a positive width round to 0. For example 320dp at
        // density 2.75 is 880px, and 1dp at density 0.75 rounds to 1.
        int widthPx = sizeWidthDp > 0
                ? Math.max(1, Math.round(sizeWidthDp * activity.getResources().getDisplayMetrics().density))
                : 0;
        int width;
        if (widthPx > 0) {
            width = widthPx;
        } else if (adaptiveType == 0) {
            width = ViewGroup.LayoutParams.WRAP_CONTENT;
        } else {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                width,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        layoutParams.gravity = gravityFor(position);
        overlay.addView(container, layoutParams);

        // The insets are returned unconsumed, so other views still receive them.
        overlay.setOnApplyWindowInsetsListener((view, insets) -> {
            applySafeAreaPadding(view, insets);
            return insets;
        });
        // Requests an insets pass right away, so the padding is applied before the first layout
        // instead of waiting for an insets change.
        overlay.requestApplyInsets();

        // Set only after the overlay is attached, so a throw earlier leaves the field null.
        sBannerOverlay = overlay;
        return container;
    }

    /**
     * Removes the overlay from its parent and clears both static fields. It does not destroy the
     * SDK banner, so callers that need that call BannerAd destroy themselves.
     */
    private static void detachBannerOverlay() {
        FrameLayout overlay = sBannerOverlay;
        // Both fields are cleared before any removal is attempted, so state resets even if the
        // overlay is null or removal throws.
        sBannerOverlay = null;
        sBannerView = null;

        if (overlay == null) {
            return;
        }

        try {
            overlay.setOnApplyWindowInsetsListener(null);
        } catch (Throwable t) {
            Log.w(TAG, "clear Banner overlay insets listener failed", t);
        }

        // An overlay that was never attached, or was already removed, has no ViewGroup parent and
        // is skipped.
        ViewParent parent = overlay.getParent();
        if (parent instanceof ViewGroup) {
            try {
                ((ViewGroup) parent).removeView(overlay);
            } catch (Throwable t) {
                Log.w(TAG, "remove Banner overlay failed", t);
            }
        }
    }

    /**
     * Because the container's gravity works inside the padded area, a 48px bottom inset lifts a
     * bottom-anchored banner 48px above the screen edge.
     */
    private static void applySafeAreaPadding(View overlay, WindowInsets insets) {
        // Pad the overlay by the system window insets so the banner stays clear of system bars.
        overlay.setPadding(
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom()
        );
    }

    /**
     * Returns "" when the ad value or its mid is null, so the mid argument to dispatch is never
     * null here.
     */
    private static String midOf(AdValue adValue) {
        return adValue != null && adValue.mid != null ? adValue.mid : "";
    }

    /**
     * Changes and returns the same object, and leaves the key out for a null or empty position.
     */
    private static JSONObject withPosition(JSONObject extra, String position) {
        if (!TextUtils.isEmpty(position)) {
            try {
                extra.put("position", position);
            } catch (Exception ignored) {
            }
        }
        return extra;
    }

    /**
     * A null message is sent as "" so Unity always finds both keys.
     */
    private static JSONObject errorExtra(int errorCode, String errorMessage, String position) {
        JSONObject extra = new JSONObject();
        try {
            extra.put("errorCode", errorCode);
            extra.put("errorMessage", errorMessage == null ? "" : errorMessage);
        } catch (Exception ignored) {
        }
        return withPosition(extra, position);
    }

    /**
     * Only non-empty strings and positive latencies and sequence numbers are added, while revenue
     * and precision are always added. A null ad value gives only the position. If a put throws,
     * for example on a NaN revenue, the fields after it are left out.
     */
    private static JSONObject adValueExtra(AdValue adValue, String position) {
        JSONObject extra = new JSONObject();
        if (adValue != null) {
            try {
                if (!TextUtils.isEmpty(adValue.adUnitId)) {
                    extra.put("adUnitId", adValue.adUnitId);
                }
                if (!TextUtils.isEmpty(adValue.network)) {
                    extra.put("networkName", adValue.network);
                }
                if (!TextUtils.isEmpty(adValue.networkPlacement)) {
                    extra.put("networkPlacement", adValue.networkPlacement);
                }
                if (!TextUtils.isEmpty(adValue.dspName)) {
                    extra.put("dspName", adValue.dspName);
                }
                if (!TextUtils.isEmpty(adValue.dspId)) {
                    extra.put("dspId", adValue.dspId);
                }
                if (!TextUtils.isEmpty(adValue.maxPlacement)) {
                    extra.put("maxPlacement", adValue.maxPlacement);
                }
                if (!TextUtils.isEmpty(adValue.format)) {
                    extra.put("adFormat", adValue.format);
                }
                if (!TextUtils.isEmpty(adValue.creativeId)) {
                    extra.put("creativeId", adValue.creativeId);
                }
                if (!TextUtils.isEmpty(adValue.adReviewCreativeId)) {
                    extra.put("adReviewCreativeId", adValue.adReviewCreativeId);
                }
                if (!TextUtils.isEmpty(adValue.waterfallName)) {
                    extra.put("waterfallName", adValue.waterfallName);
                }
                if (adValue.waterfallLatencyMillis > 0) {
                    extra.put("waterfallLatencyMillis", adValue.waterfallLatencyMillis);
                }
                if (adValue.requestLatencyMillis > 0) {
                    extra.put("latencyMillis", adValue.requestLatencyMillis);
                }
                extra.put("revenue", adValue.revenue);
                if (adValue.revenue > 0) {
                    // eCPM is revenue per thousand impressions: a revenue of 0.0025 gives 2.5.
                    extra.put("estimatedEcpm", adValue.revenue * 1000.0);
                }
                if (!TextUtils.isEmpty(adValue.currency)) {
                    extra.put("currency", adValue.currency);
                }
                if (!TextUtils.isEmpty(adValue.revenuePrecision)) {
                    extra.put("revenuePrecision", adValue.revenuePrecision);
                }
                extra.put("precision", adValue.precision);
                if (adValue.bannerRefreshSequence > 0) {
                    extra.put("bannerRefreshSeq", adValue.bannerRefreshSequence);
                }
            } catch (Exception ignored) {
            }
        }
        return withPosition(extra, position);
    }

    /**
     * Returns null when the ad value is missing, which makes withPosition leave the key out.
     */
    private static String placementOf(AdValue adValue) {
        return adValue != null ? adValue.placement : null;
    }

    /**
     * Posts the command to the main looper. It runs the failure callback if posting returns false,
     * or if the command or the stale-overlay cleanup throws when run.
     */
    private static void enqueueBannerCommand(
            String operation,
            Runnable failure,
            Runnable command
    ) {
        boolean posted;
        synchronized (BANNER_COMMAND_LOCK) {
            posted = BANNER_MAIN_HANDLER.post(() -> {
                try {
                    // Cleanup runs first so every command sees either a current overlay or none.
                    cleanupStaleBannerOverlay(operation);
                    command.run();
                } catch (Throwable t) {
                    Log.e(TAG, operation + " failed", t);
                    runFailureSafely(operation, failure);
                }
            });
        }
        // Handler.post returns false when the main looper is quitting, so the command will never
        // run.
        if (!posted) {
            Log.e(TAG, operation + " scheduling failed");
            runFailureSafely(operation, failure);
        }
    }

    /**
     * An overlay is kept only while the current activity is valid, is the context the overlay was
     * built with, and the overlay still has a ViewGroup parent. Otherwise the SDK banner is
     * destroyed and the overlay detached, so after an activity is recreated showBanner finds no
     * overlay until createBanner is called again.
     */
    private static void cleanupStaleBannerOverlay(String operation) {
        FrameLayout overlay = sBannerOverlay;
        if (overlay == null) {
            return;
        }

        Activity activity = currentActivity();
        boolean current = isValidActivity(activity)
                && overlay.getContext() == activity
                && overlay.getParent() instanceof ViewGroup;
        if (current) {
            return;
        }

        // The overlay belongs to an activity that is gone or no longer current; drop it.
        Log.w(TAG, operation + ": discard stale Banner overlay");
        BannerAd.getInstance().destroy();
        detachBannerOverlay();
    }

    /**
     * Checks the activity on the calling thread and again on the UI thread, and passes the later
     * one to the action. The failure runs when either check fails, scheduling throws or the action
     * throws.
     */
    private static void runOnUiThreadSafely(String operation, Runnable failure, ActivityAction action) {
        Activity activity = currentActivity();
        if (!isValidActivity(activity)) {
            runFailureSafely(operation, failure);
            return;
        }
        try {
            activity.runOnUiThread(() -> {
                // The activity may have finished or changed between scheduling and running, so it
                // is read again here.
                Activity inner = currentActivity();
                if (!isValidActivity(inner)) {
                    runFailureSafely(operation, failure);
                    return;
                }
                try {
                    action.run(inner);
                } catch (Throwable t) {
                    Log.e(TAG, operation + " failed", t);
                    runFailureSafely(operation, failure);
                }
            });
        } catch (Throwable t) {
            Log.e(TAG, operation + " scheduling failed", t);
            runFailureSafely(operation, failure);
        }
    }

    /**
     * A null failure is only logged. A throwing failure callback is logged and swallowed, so it
     * cannot escape a posted runnable.
     */
    private static void runFailureSafely(String operation, Runnable failure) {
        if (failure == null) {
            Log.w(TAG, operation + " skipped: no valid current activity");
            return;
        }
        try {
            failure.run();
        } catch (Throwable t) {
            Log.e(TAG, operation + " failure callback failed", t);
        }
    }

    /**
     * Null, finishing or destroyed activities are rejected, and any Throwable from these checks
     * counts as invalid.
     */
    private static boolean isValidActivity(Activity activity) {
        try {
            return activity != null && !activity.isFinishing() && !activity.isDestroyed();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Returns "unknown error" when the throwable or its message is null.
     */
    private static String safeThrowableMessage(Throwable t) {
        return t == null || t.getMessage() == null ? "unknown error" : t.getMessage();
    }

    /**
     * Any Throwable from reading the Unity static field, such as a linkage error, yields null,
     * which callers treat as having no activity.
     */
    private static Activity currentActivity() {
        try {
            return UnityPlayer.currentActivity;
        } catch (Throwable t) {
            Log.w(TAG, "currentActivity unavailable: " + t.getMessage());
            return null;
        }
    }

    /**
     * Maps Unity positions 0 to 8 onto a 3x3 grid read row by row from top-left, so 4 is the
     * centre. 7 and any other value, for example 9 or -1, give bottom-centre. START and END follow
     * the layout direction.
     */
    private static int gravityFor(int position) {
        switch (position) {
            case 0:
                return Gravity.TOP | Gravity.START;
            case 1:
                return Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            case 2:
                return Gravity.TOP | Gravity.END;
            case 3:
                return Gravity.CENTER_VERTICAL | Gravity.START;
            case 4:
                return Gravity.CENTER;
            case 5:
                return Gravity.CENTER_VERTICAL | Gravity.END;
            case 6:
                return Gravity.BOTTOM | Gravity.START;
            case 8:
                return Gravity.BOTTOM | Gravity.END;
            case 7:
            default:
                return Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        }
    }

    /**
     * Lets the action lambdas in runOnUiThreadSafely throw checked exceptions, which the helper
     * catches and turns into failure callbacks.
     */
    private interface ActivityAction {
        void run(Activity activity) throws Exception;
    }
}
