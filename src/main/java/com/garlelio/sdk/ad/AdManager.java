package com.garlelio.sdk.ad;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.garlelio.sdk.GarleLioConfig;
import com.garlelio.sdk.ad.callback.InitCallback;
import com.garlelio.sdk.consent.ConsentManager;
import com.garlelio.sdk.consent.ExternalConsentConfig;
import com.garlelio.sdk.consent.MaxConsentConfig;
import com.garlelio.sdk.context.GarleLioContextManager;
import com.garlelio.sdk.context.AppForegroundMonitor;
import com.garlelio.sdk.device.DeviceInfo;
import com.garlelio.sdk.device.DeviceInfoCollector;
import com.garlelio.sdk.forwarding.EventForwardingManager;
import com.garlelio.sdk.ga.GarlelioGAManager;
import com.garlelio.sdk.infra.LocalStorage;
import com.garlelio.sdk.infra.Logger;
import com.garlelio.sdk.infra.NetworkClient;
import com.garlelio.sdk.infra.ServerTimeClock;
import com.garlelio.sdk.infra.ThreadUtil;
import com.garlelio.sdk.mediation.IMediationAdapter;
import com.garlelio.sdk.mediation.MediationSdkManager;
import com.garlelio.sdk.strategy.AdConfigMode;
import com.garlelio.sdk.strategy.AdRouteStateManager;
import com.garlelio.sdk.strategy.StrategyManager;
import com.garlelio.sdk.strategy.model.StrategyPackage;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ad SDK entry point: module initialization, local config resolution, and mediation init.
 */
public class AdManager implements AdTypeController.Env {
    private static final String TAG = "AdManager";
    private static final String KEY_DISPLAY_DAY = "garlelio_display_day";
    private static final String KEY_DISPLAY_COUNT = "garlelio_display_count";
    private static final AdManager INSTANCE = new AdManager();

    private AdTypeController rewardController;
    private AdTypeController interstitialController;
    private BannerController bannerController;
    private final Set<String> hostLoadIntents = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private final Object displayCountLock = new Object();
    // Display frequency state shared by reward and interstitial.
    final DisplayFrequencyController displayFrequency = new DisplayFrequencyController();

    private long initStartTime;

    private final AppForegroundMonitor foregroundMonitor = new AppForegroundMonitor();
    private volatile WeakReference<Activity> currentActivityRef = new WeakReference<>(null);
    /** MAX SDK Key passed to the mediation init. */
    private volatile String lockedMaxSdkKey;
    private Object waitingShow;
    private Runnable showWaitDeadlineCheck;

    private AdManager() {}

    public static AdManager getInstance() {
        return INSTANCE;
    }

    /** Records the first host load intent per ad type and forwards it to the controller on the main thread. */
    void recordHostLoadIntent(String adType) {
        // add returns false for a type already present, so only the first intent per type is
        // forwarded. Nothing here removes entries, so each type is forwarded at most once for this
        // instance's lifetime.
        if (!hostLoadIntents.add(adType)) {
            return;
        }
        ThreadUtil.postOnMainThread(() -> {
            // Any type other than "reward" goes to the interstitial controller. Before initModules
            // the controller is null, and the intent stays recorded only in the set.
            AdTypeController controller = "reward".equals(adType)
                    ? rewardController : interstitialController;
            if (controller != null) controller.recordHostLoadIntent();
        });
    }

    boolean hasHostLoadIntent(String adType) {
        return hostLoadIntents.contains(adType);
    }

    /** Initializes the local modules before init. */
    public void initModules(Activity activity, AdConfigMode adConfigMode) {
        Context appContext = activity.getApplicationContext();

        LocalStorage.getInstance().init(appContext);
        GarleLioContextManager contextManager = GarleLioContextManager.getInstance();
        // This is the same lock getAdValueSnapshot holds, so the project, app and user ids are
        // read as one consistent set.
        synchronized (contextManager) {
            AdValueTracker.getInstance().initialize(
                    contextManager.getProjectId(),
                    contextManager.getAppId(),
                    contextManager.getUserId());
        }

        NetworkClient.getInstance().init();
        GarlelioGAManager.getInstance().init(appContext, adConfigMode);
        GarlelioGAManager.getInstance().setServerTimeClock(ServerTimeClock.getInstance());

        ConsentManager.getInstance().init(appContext);
        DeviceInfoCollector.getInstance().init(appContext);
        StrategyManager.getInstance().init(appContext, adConfigMode);
        MediationSdkManager.getInstance().init();
        AdRouteStateManager.getInstance().init();

        // Old controllers are disposed before replacement so a repeated initModules does not leave
        // two live controllers per type.
        if (rewardController != null) rewardController.dispose();
        if (interstitialController != null) interstitialController.dispose();
        rewardController = new AdTypeController("reward");
        interstitialController = new AdTypeController("interstitial");
        bannerController = new BannerController();

        updateCurrentActivity(activity);
        Application application = activity.getApplication();
        // On resume, the Activity is stored first so the deadline check and the readiness
        // re-evaluation both see it.
        foregroundMonitor.register(application, activity, new AppForegroundMonitor.Listener() {
            @Override
            public void onActivityResumed(Activity activity) {
                updateCurrentActivity(activity);
                checkShowWaitDeadline();
                // Re-evaluate request readiness whenever an activity resumes.
                onRequestEnvironmentChanged();
            }
        });
        GarlelioGAManager.getInstance().syncUserIdToGaSdk();
    }

    public void resolveLocalConfigs(Context context) {
        // Resolve the strategy synchronously on the calling thread.
        StrategyManager.getInstance().resolveStrategySync();
        EventForwardingManager.getInstance().init(context.getApplicationContext());

        // Start the initial refreshes of strategy and event forwarding configs.
        StrategyManager.getInstance().startInitialRefresh();
        EventForwardingManager.getInstance().startInitialRefresh();
    }

    public MediationSdkManager getMediationSdkManager() {
        return MediationSdkManager.getInstance();
    }

    /** Capture current snapshot; business parameters come from the strategy coefficients currently used for calculation. */
    public AdValueSnapshot getAdValueSnapshot() {
        return ThreadUtil.callOnMainThread(() -> {
            // Hold the context lock while reading the user id, coefficients and ad values together.
            synchronized (GarleLioContextManager.getInstance()) {
                StrategyPackage strategy = StrategyManager.getInstance().current();
                String userId = GarleLioContextManager.getInstance().getUserId();
                // Without a strategy, x = 3.0 and n = 0.2 are used. The ad value uses a null eCPM
                // for any controller not yet created.
                double x = strategy == null ? 3.0 : strategy.adValueCoefficientX();
                double n = strategy == null ? 0.2 : strategy.adValueCoefficientN();
                AdValueTracker tracker = AdValueTracker.getInstance();
                return new AdValueSnapshot(
                        tracker.info("interstitial",
                                interstitialController == null ? null
                                        : interstitialController.highestValueEcpm(strategy),
                                userId, x, n),
                        tracker.info("reward",
                                rewardController == null ? null
                                        : rewardController.highestValueEcpm(strategy),
                                userId, x, n));
            }
        }, AdValueSnapshot.empty(), 1000);
    }

    /**
     * Write the host Activity used by later load/show into the SDK context.
     * Null, finishing, and destroyed Activities do not cover a still-valid Activity.
     */
    public void updateCurrentActivity(Activity activity) {
        // Null, finishing or destroyed Activities are ignored, keeping the previous reference.
        if (!isActivityValid(activity)) {
            return;
        }
        // The reference is weak so the SDK does not keep the Activity alive.
        currentActivityRef = new WeakReference<>(activity);
    }

    /** Returns the current host Activity, or null if it is no longer valid. */
    public Activity getCurrentActivity() {
        Activity activity = currentActivityRef.get();
        // The held Activity is rechecked because it may have finished since it was stored.
        return isActivityValid(activity) ? activity : null;
    }

    /** Whether a request may be made now: valid Activity, ready environment and consent to load ads. */
    boolean canRequestNow() {
        Activity activity = getCurrentActivity();
        return activity != null && requestEnvironmentReady()
                && ConsentManager.getInstance().canLoadAds(activity);
    }

    boolean diagnosticForeground() {
        return foregroundMonitor.isForeground();
    }

    boolean requestEnvironmentReady() {
        // This omits the consent check. canRequestNow adds it on top.
        return getCurrentActivity() != null && foregroundMonitor.isForeground()
                && MediationSdkManager.getInstance().isInitialized()
                && StrategyManager.getInstance().current() != null;
    }

    public String lockedMaxSdkKey() {
        return lockedMaxSdkKey;
    }

    /** Lets the reward and interstitial controllers re-evaluate preloading on the main thread. */
    public void onRequestEnvironmentChanged() {
        // Controllers are only called on the main thread.
        ThreadUtil.runOnMainThread(() -> {
            if (rewardController != null) rewardController.onRequestReady();
            if (interstitialController != null) interstitialController.onRequestReady();
        });
    }

    static boolean isActivityValid(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    /** Whether a show is waiting for its result. */
    boolean isWaitingForShowResult() {
        return waitingShow != null;
    }

    /** Claims the show-wait token if none is held. */
    boolean tryAcquireShowWait(Object token) {
        // Only one show may wait at a time. A second caller is refused until the holder releases
        // or transfers the token.
        if (waitingShow != null) return false;
        waitingShow = token;
        return true;
    }

    /** Hands the show-wait token from previous to next and clears the deadline check. */
    boolean transferShowWait(Object previous, Object next) {
        // Tokens are compared by identity. A stale token cannot move or release another show's
        // wait.
        if (waitingShow != previous) return false;
        waitingShow = next;
        // The new holder starts without a deadline check and must register its own.
        showWaitDeadlineCheck = null;
        return true;
    }

    void releaseShowWait(Object token) {
        // A release with a token that is not the holder is ignored.
        if (waitingShow != token) return;
        waitingShow = null;
        showWaitDeadlineCheck = null;
    }

    void setShowWaitDeadlineCheck(Object token, Runnable check) {
        // A check from a token that no longer holds the wait is dropped.
        if (waitingShow == token) showWaitDeadlineCheck = check;
    }

    /** Runs the pending show-wait deadline check, if any; called on activity resume. */
    private void checkShowWaitDeadline() {
        // The field is copied first because running the check may release the wait and null the
        // field.
        Runnable check = showWaitDeadlineCheck;
        if (check != null) {
            check.run();
        }
    }

    /** SDK-level daily display limit: reward/interstitial share display_count. */
    boolean isDailyDisplayLimitReached() {
        return isDailyDisplayLimitReached(StrategyManager.getInstance().current());
    }

    /** Checks the limit against the given strategy snapshot. */
    boolean isDailyDisplayLimitReached(StrategyPackage strategy) {
        // With display v2 enabled, this shared daily limit is never enforced.
        if (strategy != null && strategy.displayV2Enabled()) return false;

        int limit = strategy != null && strategy.global != null && strategy.global.display != null
                ? strategy.global.display.maxRequestsPerWindow : 0;
        // A missing strategy, a missing display section, or a zero or negative limit all mean
        // there is no daily limit.
        if (limit <= 0) return false;
        // The same lock guards recordAdDisplayed. This keeps the day reset, the read and the
        // increment from interleaving across threads.
        synchronized (displayCountLock) {
            resetDisplayCountForNewDayLocked();
            return LocalStorage.getInstance().getInt(KEY_DISPLAY_COUNT, 0) >= limit;
        }
    }

    /** Increments the shared daily display count, capped by the daily limit unless display v2 is enabled. */
    void recordAdDisplayed() {
        synchronized (displayCountLock) {
            resetDisplayCountForNewDayLocked();
            LocalStorage storage = LocalStorage.getInstance();
            int count = storage.getInt(KEY_DISPLAY_COUNT, 0);
            int limit = currentDailyDisplayLimit();
            StrategyPackage strategy = StrategyManager.getInstance().current();
            boolean displayV2 = strategy != null && strategy.displayV2Enabled();
            // The MAX_VALUE check stops count + 1 from overflowing. The limit cap applies only
            // without display v2, so under v2 the count keeps rising past the limit.
            if (count == Integer.MAX_VALUE || (!displayV2
                    && limit > 0 && count >= limit)) {
                return;
            }
            storage.putInt(KEY_DISPLAY_COUNT, count + 1);
        }
    }

    private int currentDailyDisplayLimit() {
        StrategyPackage strategy = StrategyManager.getInstance().current();
        return strategy != null && strategy.global != null && strategy.global.display != null
                ? strategy.global.display.maxRequestsPerWindow : 0;
    }

    /** Resets the daily count when the day key changes. */
    private void resetDisplayCountForNewDayLocked() {
        LocalStorage storage = LocalStorage.getInstance();
        int day = currentDayKey();
        // The stored default of 0 never equals a real day key. The first call therefore always
        // records today and zeroes the count.
        if (storage.getInt(KEY_DISPLAY_DAY, 0) == day) {
            return;
        }
        storage.putInt(KEY_DISPLAY_DAY, day);
        storage.putInt(KEY_DISPLAY_COUNT, 0);
    }

    /** Day key from server time, falling back to the device clock when server time is unknown. */
    private int currentDayKey() {
        long now = ServerTimeClock.getInstance().now();
        // A value of -1 from the server clock means no server time is known yet, so the device
        // clock is used instead.
        long time = now == -1 ? System.currentTimeMillis() : now;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        // DAY_OF_YEAR never exceeds 366, so year * 1000 + day keeps every calendar day distinct.
        // For example, day 45 of year Y gives Y * 1000 + 45. Calendar.getInstance() uses the
        // device's default time zone, so the day rolls over at local midnight.
        return calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
    }

    /** Updates the user id; returns false if it is unchanged. */
    public synchronized boolean onLogin(String userId) {
        GarleLioContextManager contextManager = GarleLioContextManager.getInstance();
        // userId must be non-null, since equals is called on it. The method is synchronized so two
        // concurrent logins cannot both see a change.
        if (userId.equals(contextManager.getUserId())) return false;
        Logger.i(TAG, "User identity updated");
        contextManager.setUserId(userId);
        return true;
    }

    public AdTypeController getRewardController() { return rewardController; }
    public AdTypeController getInterstitialController() { return interstitialController; }
    public BannerController getBannerController() { return bannerController; }

    /** Initialize MAX with the sdkKey from the current strategy. */
    public void init(Activity activity, InitCallback callback) {
        // MAX SDK initialization requires the current Activity;
        // Released/destroyed Activities cannot satisfy this requirement.
        if (!isActivityValid(activity)) {
            // Failures are always reported on the main thread, matching the no-strategy path
            // below.
            ThreadUtil.runOnMainThread(() -> callback.onInitFailed(-1, "Invalid Activity"));
            return;
        }

        updateCurrentActivity(activity);
        initStartTime = System.currentTimeMillis();
        Logger.i(TAG, "Init started");

        // MAX sdkKey comes from the resolved strategy.
        IMediationAdapter.InitConfig initConfig = buildMediationInitConfig();

        // Look up the strategy off the calling thread; without a strategy, report a failure and abort init.
        ThreadUtil.runOnBackground(() -> {
            StrategyPackage s = StrategyManager.getInstance().current();
            Logger.d(TAG, "Use Strategy: " + s);
            if (s == null) {
                Logger.e(TAG, "No usable strategy (default load failed), abort init");
                long duration = System.currentTimeMillis() - initStartTime;
                // The same -10 code goes to analytics and to the caller's callback.
                GarlelioGAManager.getInstance().trackAdSdkInitError(-10, "no usable strategy", "max", duration);
                ThreadUtil.runOnMainThread(() -> callback.onInitFailed(-10, "no usable strategy"));
                return;
            }

            Logger.i(TAG, "Strategy resolved: source=" + StrategyManager.getInstance().source());
            String strategyKey = s.maxSdkKey();
            // A blank key is left unset. Init still proceeds and may fail in MAX.
            if (strategyKey != null && !strategyKey.trim().isEmpty()) {
                initConfig.sdkKey = strategyKey;
                Logger.i(TAG, "MAX sdkKey resolved from strategy app.max_sdk_key");
            } else {
                Logger.w(TAG, "strategy has no app.max_sdk_key, MAX sdkKey is empty (init may fail)");
            }

            ThreadUtil.runOnMainThread(() -> initMediation(activity, initConfig, callback));
        });
    }

    private IMediationAdapter.InitConfig buildMediationInitConfig() {
        IMediationAdapter.InitConfig initConfig = new IMediationAdapter.InitConfig();
        GarleLioConfig config = GarleLioContextManager.getInstance().getConfig();
        if (config == null) {
            Logger.w(TAG, "No GarleLioConfig in context, use default mediation init config");
            // Without a config, only MAX management is turned off and ownership is left as it was.
            ConsentManager.getInstance().setMaxManaged(false);
            return initConfig;
        }
        initConfig.isTest = config.isTest();
        initConfig.enableVerboseLogging = config.debug;
        initConfig.muted = config.muted;
        initConfig.testDeviceIds = config.testDeviceIds;
        initConfig.hasUserConsent = config.hasUserConsent;
        initConfig.doNotSell = config.doNotSell;

        // A null or unrecognized consentConfig fails both instanceof tests, so ownership falls to
        // GARLELIO.
        boolean maxManaged = config.consentConfig instanceof MaxConsentConfig;
        boolean externalManaged = config.consentConfig instanceof ExternalConsentConfig;
        ConsentManager.getInstance().setOwnership(maxManaged
                ? ConsentManager.Ownership.MAX
                : externalManaged ? ConsentManager.Ownership.EXTERNAL
                        : ConsentManager.Ownership.GARLELIO);

        if (maxManaged) {
            MaxConsentConfig maxConsent = (MaxConsentConfig) config.consentConfig;
            initConfig.enableUmp = true;
            initConfig.privacyPolicyUri = maxConsent.privacyPolicyUri;
            initConfig.termsOfServiceUri = maxConsent.termsOfServiceUri;
        } else {
            initConfig.enableUmp = false;
            // Privacy flags are applied only under GARLELIO ownership.
            initConfig.applyPrivacyFlags = !externalManaged;
            // hasUserConsent is applied for external ownership, or when no regional consent flow
            // is configured.
            initConfig.applyHasUserConsent = externalManaged
                    || !ConsentManager.getInstance().isRegionalFlowConfigured();
        }

        return initConfig;
    }

    private void initMediation(Activity activity, IMediationAdapter.InitConfig initConfig, InitCallback callback) {
        StrategyPackage strategy = StrategyManager.getInstance().current();
        // The strategy is read again on the main thread because it may have changed since the
        // background lookup. If it now lacks a key, the earlier value stays.
        if (strategy != null && strategy.maxSdkKey() != null
                && !strategy.maxSdkKey().trim().isEmpty()) {
            initConfig.sdkKey = strategy.maxSdkKey();
        }
        // Remember the sdkKey used for init, whether or not init succeeds.
        this.lockedMaxSdkKey = initConfig.sdkKey;
        MediationSdkManager.getInstance().init(activity, initConfig,
                new IMediationAdapter.InitCallback() {
                    @Override
                    public void onInitialized() {
                        long duration = System.currentTimeMillis() - initStartTime;
                        Logger.i(TAG, "Init complete, cost=" + duration + "ms");
                        // Consent tracking that was deferred until init is resolved with the init
                        // outcome, on both paths.
                        ConsentManager.getInstance().resolveBeforeInitTracking(activity, true);
                        trackInitSuccess(duration);
                        // Preloading starts before the host hears of success.
                        triggerInitedPreload();
                        callback.onInitSuccess();
                    }

                    @Override
                    public void onInitFailed(int code, String msg) {
                        long duration = System.currentTimeMillis() - initStartTime;
                        Logger.e(TAG, "MAX init failed: " + code + " - " + msg);
                        ConsentManager.getInstance().resolveBeforeInitTracking(activity, false);
                        GarlelioGAManager.getInstance().trackAdSdkInitError(code, msg, "max", duration);
                        callback.onInitFailed(code, msg);
                    }
                });
    }

    private void trackInitSuccess(long duration) {
        StrategyPackage strategy = StrategyManager.getInstance().current();
        DeviceInfo deviceInfo = DeviceInfoCollector.getInstance().getCurrentDeviceInfo();
        GarlelioGAManager.getInstance().trackAdSdkInit(
                duration,
                "max",
                strategy != null ? strategy.sid : null,
                deviceInfo != null ? deviceInfo.ram : 0L,
                deviceInfo != null ? deviceInfo.webviewVersion : null,
                deviceInfo != null ? deviceInfo.playServiceVersion : null);
    }

    /** Trigger the initial preload after MAX init succeeds. */
    private void triggerInitedPreload() {
        onRequestEnvironmentChanged();
    }

    /** Triggers preloading when external consent is granted after MAX init. */
    public void onExternalConsentGranted() {
        // Before MAX init, nothing is triggered here. The init success path runs the preload
        // instead.
        if (MediationSdkManager.getInstance().isInitialized()) {
            triggerInitedPreload();
        }
    }

    /** Updates the user id and, if it changed, refreshes the online configs for the new user. */
    public void onUserLogin(String userId) {
        boolean changed = onLogin(userId);
        // The GA user id is synced even when the id is unchanged.
        GarlelioGAManager.getInstance().syncUserIdToGaSdk();
        if (!changed) return;
        StrategyManager.getInstance().refreshForUser();
        EventForwardingManager.getInstance().refreshForUser();
        GarlelioGAManager.getInstance().trackIdentityMerge();
    }

    public void refreshOnlineConfigsForCurrentUser() {
        StrategyManager.getInstance().refreshForUser();
        EventForwardingManager.getInstance().refreshForUser();
    }

    // ----- AdTypeController.Env -----

    @Override
    public void onPreloadTrigger(String adType, String placementId) {
        // The raw reference is used here. Without a valid Activity the controller preloads without
        // one instead of skipping.
        Activity activity = currentActivityRef.get();
        // Any type other than "reward" is routed to the interstitial controller.
        AdTypeController c = "reward".equals(adType) ? rewardController : interstitialController;
        if (c == null)
            return;
        if (isActivityValid(activity)) {
            c.preloadIfEnabled(activity, placementId);
        } else {
            c.preloadWithoutActivity(placementId);
        }
    }

}
