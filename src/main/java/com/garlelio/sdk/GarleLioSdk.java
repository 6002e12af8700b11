/*
 * Coordinates host-facing setup of an ad SDK through one process-wide instance that validates init
 * input and then runs a staged start across threads. Core modules start on the calling thread,
 * local configs are parsed on a background thread, and user sync, online config refresh and the
 * consent phase run back on the main thread. The consent provider in the config (external,
 * GarleLio-managed, MAX-managed or other) decides whether and when mediation init runs and when the
 * host's init callback fires. Two gates track host init and mediation init, and completeInit sets
 * the initialized flag that the form methods and controller getters check.
 */
package com.garlelio.sdk;

import android.app.Activity;
import android.content.Context;

import com.garlelio.sdk.ad.AdManager;
import com.garlelio.sdk.ad.AdTypeController;
import com.garlelio.sdk.ad.AdValueSnapshot;
import com.garlelio.sdk.ad.BannerController;
import com.garlelio.sdk.ad.callback.InitCallback;
import com.garlelio.sdk.consent.GarleLioConsentConfig;
import com.garlelio.sdk.consent.ConsentFormCallback;
import com.garlelio.sdk.consent.ConsentManager;
import com.garlelio.sdk.consent.ConsentProviderConfig;
import com.garlelio.sdk.consent.ConsentStatus;
import com.garlelio.sdk.consent.CustomConsentListener;
import com.garlelio.sdk.consent.ExternalConsentConfig;
import com.garlelio.sdk.consent.MaxConsentConfig;
import com.garlelio.sdk.consent.PrivacyDialogActivity;
import com.garlelio.sdk.context.GarleLioContextManager;
import com.garlelio.sdk.ga.GarlelioGAManager;
import com.garlelio.sdk.infra.Logger;
import com.garlelio.sdk.infra.SingleFlightGate;
import com.garlelio.sdk.infra.ThreadUtil;
import com.garlelio.sdk.mediation.MediationSdkManager;
import com.garlelio.sdk.strategy.AdConfigMode;
import com.garlelio.sdk.strategy.StrategyRequestParameters;
import com.alritra.component.device.DeviceInfo;

import java.util.Map;

/**
 * Init state lives in this one instance. Flags are volatile because they are written from main and
 * background threads and read from host threads.
 */
public class GarleLioSdk {
    private static final String TAG = "GarleLioSdk";
    /**
     * Shared by both gates: every gate outcome goes through dispatchInitSuccess or
     * dispatchInitFailure, which always post the host callback to the main thread.
     */
    private static final SingleFlightGate.ResultDispatcher<InitCallback> INIT_DISPATCHER =
            new SingleFlightGate.ResultDispatcher<InitCallback>() {
                @Override
                public void onSuccess(InitCallback callback) {
                    dispatchInitSuccess(callback);
                }

                @Override
                public void onFailure(InitCallback callback, int errorCode, String errorMessage) {
                    dispatchInitFailure(callback, errorCode, errorMessage);
                }
            };

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile GarleLioSdk sInstance;
    /**
     * Assigned only in startInit, so null means init has not started; consent methods and
     * updateExternalConsentState treat null as not yet configured.
     */
    private volatile GarleLioConfig config;
    /**
     * Answers the callbacks passed to init; completeInit finishes it.
     */
    private final SingleFlightGate<InitCallback> initGate = new SingleFlightGate<>();
    /**
     * Answers ensureMediationInit callers, which include the init flow itself, consent forms and
     * external consent updates; finishMediationInit finishes it.
     */
    private final SingleFlightGate<InitCallback> mediationInitGate = new SingleFlightGate<>();

    /**
     * Guards the three fields below. Once configModeLocked is true, requestedConfigMode and
     * lockedLogDebug never change again.
     */
    private final Object configModeLock = new Object();
    /**
     * Used when setDebugMode is never called before init.
     */
    private AdConfigMode requestedConfigMode = AdConfigMode.RELEASE;
    private boolean configModeLocked = false;
    /**
     * Log debug flag captured from the first config that reaches startInit; later inits overwrite
     * their own config.debug with it.
     */
    private boolean lockedLogDebug = false;

    /**
     * True only after completeInit(true); a failed init sets it back to false.
     */
    private volatile boolean initialized = false;
    /**
     * Set once local configs are resolved and never cleared, even if a later init step throws.
     */
    private volatile boolean coreInitialized = false;
    /**
     * Host value that may arrive before init; startConsentThenInit reads it when external mode
     * starts.
     */
    private volatile boolean externalCanRequestAds = false;

    private GarleLioSdk() {}

    public static GarleLioSdk getInstance() {
        // Second null check under the lock keeps two racing first callers from building two
        // instances.
        if (sInstance == null) {
            synchronized (GarleLioSdk.class) {
                if (sInstance == null) {
                    sInstance = new GarleLioSdk();
                }
            }
        }
        return sInstance;
    }

    /**
     * 设置配置模式：debug=false 表示 release。
     * SDK 初始化开始后调用将被忽略。
     */
    public void setDebugMode(boolean enabled) {
        // Shares the lock with lockConfigMode, so a call racing with init either lands before the
        // lock or is ignored.
        synchronized (configModeLock) {
            if (configModeLocked) {
                Logger.w(TAG, "setDebugMode ignored: SDK initialization has already started");
                return;
            }
            requestedConfigMode = AdConfigMode.fromDebugEnabled(enabled);
            GarlelioGAManager.getInstance().setConfigMode(requestedConfigMode);
        }
    }

    /**
     * SDK 初始化入口。
     * userId 不在此方法传入；宿主登录后调用 {@link #setUserId(String)}。
     */
    public void init(GarleLioConfig config, Activity activity, InitCallback callback) {
        // With no callback there is nobody to notify, so rejection is only logged.
        if (config == null || callback == null) {
            Logger.e(TAG, "init rejected: config/callback is null");
            return;
        }
        // Reported through the main-thread dispatcher with code -1, without touching the gate.
        if (!isActivityValid(activity)) {
            dispatchInitFailure(callback, -1, "Invalid Activity");
            return;
        }

        // The gate gets the callback, whether init already succeeded, a starter that runs
        // startInit, and the dispatcher; completeInit later finishes it and answers the waiting
        // callbacks.
        initGate.request(callback, initialized,
                () -> startInit(config, activity), INIT_DISPATCHER);
    }

    private void startInit(GarleLioConfig config, Activity activity) {
        // Locks the mode first so a setDebugMode during init is ignored. Example:
        // setDebugMode(true) then init with debug=false gives debug config mode but logging off; a
        // second init with debug=true still logs with false.
        AdConfigMode configMode = lockConfigMode(config.debug);
        config.debug = lockedLogDebug;
        this.config = config;
        Logger.setDebugEnabled(config.debug);
        Logger.i(TAG, "Initializing GarleLio SDK v" + getVersion());

        try {
            // The modules below get the application context; only initModules receives the
            // activity.
            Context appContext = activity.getApplicationContext();

            // 1. 终端信息采集
            DeviceInfo.getInstance().init(appContext);

            // 2. 上下文和配置绑定
            GarleLioContextManager contextManager = GarleLioContextManager.getInstance();
            contextManager.init(appContext);
            contextManager.setConfig(config);

            // 3. 配置与网络调度模块启动：先完成本地核心初始化，后台线程再解析本地配置。
            AdManager.getInstance().initModules(activity, configMode);

            // 后台解析本地配置，完成后回到主线程继续初始化。
            ThreadUtil.runOnBackground(() ->
                    resolveLocalConfigsAndContinue(appContext, activity, config));
        } catch (Throwable e) {
            // Any throw here fails the init gate with the exception message, or the fallback when
            // that is null.
            failInitializationSetup(e);
        }
    }

    /**
     * Runs on a background thread and hops to the main thread only after resolveLocalConfigs
     * returns.
     */
    private void resolveLocalConfigsAndContinue(
            Context appContext, Activity activity, GarleLioConfig config) {
        try {
            AdManager.getInstance().resolveLocalConfigs(appContext);
            ThreadUtil.runOnMainThread(() -> continueInitAfterLocalConfigs(activity, config));
        } catch (Throwable e) {
            // On this path completeInit runs on the background thread; the dispatcher still posts
            // host callbacks to the main thread.
            failInitializationSetup(e);
        }
    }

    private void continueInitAfterLocalConfigs(Activity activity, GarleLioConfig config) {
        try {
            // Set before the user sync and refresh, so from here setUserId goes to onUserLogin and
            // getAdValueSnapshot reads AdManager; it stays true if a later step throws.
            coreInitialized = true;
            // 将当前 userId 同步给 GA SDK。
            GarlelioGAManager.getInstance().syncUserIdToGaSdk();
            // 按当前 userId 刷新在线配置。
            AdManager.getInstance().refreshOnlineConfigsForCurrentUser();
            // The consent phase decides when completeInit fires.
            startConsentThenInit(activity, config);
        } catch (Throwable e) {
            failInitializationSetup(e);
        }
    }

    private void failInitializationSetup(Throwable e) {
        Logger.e(TAG, "SDK initialization setup failed", e);
        // Sets initialized to false before finishing the gate.
        completeInit(false, -1, safeMessage(e, "SDK initialization failed"));
    }

    /**
     * Only the first call records debug; every call re-sends the locked mode to GA and returns it,
     * so repeated inits see one mode.
     */
    private AdConfigMode lockConfigMode(boolean debug) {
        synchronized (configModeLock) {
            if (!configModeLocked) {
                lockedLogDebug = debug;
            }
            configModeLocked = true;
            // SDK 发起 init 后锁定 mode。
            GarlelioGAManager.getInstance().setConfigMode(requestedConfigMode);
            return requestedConfigMode;
        }
    }

    /**
     * 展示 Consent 表单。每次调用都会在主线程回调当前状态。
     */
    public void showConsentForm(Activity activity, ConsentFormCallback callback) {
        // A null callback leaves nothing to report, so the call returns silently.
        if (callback == null) {
            return;
        }
        // Every early exit still posts a dismissal on the main thread with the current status and
        // a reason string.
        if (!initialized || !isActivityValid(activity)) {
            ThreadUtil.runOnMainThread(() ->
                    callback.onConsentFormDismissed(getConsentStatus(), "SDK not initialized or Activity invalid"));
            return;
        }
        try {
            GarleLioConfig config = this.config;
            // External mode: the host owns the form, so the reason is "host-managed".
            if (config != null && config.consentConfig instanceof ExternalConsentConfig) {
                ThreadUtil.runOnMainThread(() ->
                        callback.onConsentFormDismissed(getConsentStatus(), "host-managed"));
                return;
            }
            // MAX 托管：同意表单由 MAX SDK 展示；
            if (config != null && config.consentConfig instanceof MaxConsentConfig) {
                // getMediationSdkManager returns null unless init succeeded.
                MediationSdkManager mediationSdk = getMediationSdkManager();
                if (mediationSdk == null) {
                    ThreadUtil.runOnMainThread(() ->
                            callback.onConsentFormDismissed(getConsentStatus(), "mediation not ready"));
                    return;
                }
                // MAX's error message is passed on; a null error becomes a null message.
                mediationSdk.showConsentForm(activity, error ->
                        ThreadUtil.runOnMainThread(() ->
                                callback.onConsentFormDismissed(
                                        getConsentStatus(),
                                        error == null ? null : error.message)));
                return;
            }
            // GarleLio 托管：原生表单结束后触发 MAX init，再回调结果。
            ConsentManager.getInstance().showConsentForm(activity, (status, errorMessage) ->
                    ensureMediationInit(activity, new InitCallback() {
                        // In GarleLio-managed mode, mediation init is ensured after the form closes,
                        // so the host hears the form's status only once MAX init has succeeded or
                        // failed; a failure message becomes the dismissal reason.
                        @Override
                        public void onInitSuccess() {
                            ThreadUtil.runOnMainThread(() ->
                                    callback.onConsentFormDismissed(status, null));
                        }

                        @Override
                        public void onInitFailed(int code, String message) {
                            ThreadUtil.runOnMainThread(() ->
                                    callback.onConsentFormDismissed(status, message));
                        }
                    }));
        } catch (Throwable e) {
            // Any throw is still answered on the main thread with the current status and a
            // fallback message.
            Logger.e(TAG, "showConsentForm failed", e);
            ThreadUtil.runOnMainThread(() ->
                    callback.onConsentFormDismissed(getConsentStatus(), safeMessage(e, "Consent form failed")));
        }
    }

    /**
     * 展示隐私选项。GarleLio 托管委托 ConsentManager；MAX 托管委托 MAX 表单。
     */
    public void showPrivacyOptionsForm(Activity activity, ConsentFormCallback callback) {
        if (callback == null) {
            return;
        }
        // Same early exits as showConsentForm, with the same reason strings.
        if (!initialized || !isActivityValid(activity)) {
            ThreadUtil.runOnMainThread(() ->
                    callback.onConsentFormDismissed(getConsentStatus(), "SDK not initialized or Activity invalid"));
            return;
        }
        try {
            GarleLioConfig config = this.config;
            if (config != null && config.consentConfig instanceof ExternalConsentConfig) {
                ThreadUtil.runOnMainThread(() ->
                        callback.onConsentFormDismissed(getConsentStatus(), "host-managed"));
                return;
            }
            if (config != null && config.consentConfig instanceof MaxConsentConfig) {
                MediationSdkManager mediationSdk = getMediationSdkManager();
                if (mediationSdk == null) {
                    ThreadUtil.runOnMainThread(() ->
                            callback.onConsentFormDismissed(getConsentStatus(), "mediation not ready"));
                    return;
                }
                // After MAX's form closes, ConsentManager resolves the MAX privacy choice from
                // local storage first, so the status is read afterwards.
                mediationSdk.showConsentForm(activity, error -> {
                    ConsentManager.getInstance()
                            .resolveMaxPrivacyOptionsFromLocalStorage(activity, getConsentStatus());
                    ThreadUtil.runOnMainThread(() ->
                            callback.onConsentFormDismissed(
                                    getConsentStatus(),
                                    error == null ? null : error.message));
                });
                return;
            }

            // Unlike showConsentForm, this GarleLio-managed path does not start mediation init.
            ConsentManager.getInstance().showPrivacyOptionsForm(activity, (status, errorMessage) ->
                    ThreadUtil.runOnMainThread(() -> callback.onConsentFormDismissed(status, null)));
        } catch (Throwable e) {
            Logger.e(TAG, "showPrivacyOptionsForm failed", e);
            ThreadUtil.runOnMainThread(() ->
                    callback.onConsentFormDismissed(getConsentStatus(), safeMessage(e, "Privacy options failed")));
        }
    }

    /**
     * 查询当前场景是否需要展示表单；外部托管始终返回 false。
     */
    public boolean isConsentFormRequired(Activity activity) {
        // Returns false before successful init or with an unusable activity.
        if (!initialized || !isActivityValid(activity)) {
            return false;
        }
        try {
            GarleLioConfig config = this.config;
            if (config != null && config.consentConfig instanceof ExternalConsentConfig) {
                return false;
            }
            if (config != null && config.consentConfig instanceof MaxConsentConfig) {
                MediationSdkManager mediationSdk = getMediationSdkManager();
                // MAX mode answers false while the mediation manager is unavailable.
                return mediationSdk != null && mediationSdk.isConsentFormRequired(activity);
            }
            return ConsentManager.getInstance().isConsentFormRequired(activity);
        } catch (Throwable e) {
            Logger.e(TAG, "isConsentFormRequired failed", e);
            return false;
        }
    }

    /**
     * Falls back to UNKNOWN on any throw; every dismissal path reports through this.
     */
    public ConsentStatus getConsentStatus() {
        try {
            return ConsentManager.getInstance().getCurrentStatus();
        } catch (Throwable e) {
            Logger.e(TAG, "getConsentStatus failed", e);
            return ConsentStatus.UNKNOWN;
        }
    }

    public void showMediationDebugger(Activity activity) {
        MediationSdkManager mediationSdk = getMediationSdkManager();
        // Does nothing before successful init or with an unusable activity.
        if (mediationSdk == null || !isActivityValid(activity)) {
            return;
        }
        mediationSdk.showMediationDebugger(activity);
    }

    /**
     * No init check; the call goes straight to the mediation manager.
     */
    public void trackMaxEvent(String eventType, Map<String, String> extraParams) {
        MediationSdkManager.getInstance().trackMaxEvent(eventType, extraParams);
    }

    /**
     * 启动 consent 阶段，按 consent 配置决定何时初始化 MAX。
     */
    private void startConsentThenInit(Activity activity, GarleLioConfig config) {
        ConsentProviderConfig providerConfig = config.consentConfig;
        try {
            if (providerConfig instanceof ExternalConsentConfig) {
                // 外部模式：宿主拥有原生表单。init 仍可走通，MAX init 受制于外部 bool。
                ConsentManager consentManager = ConsentManager.getInstance();
                // External mode completes init at once using the value the host cached earlier, so
                // init success does not wait for consent; MAX starts here only if that value is
                // true, otherwise a later updateExternalConsentState(true) starts it.
                consentManager.setOwnership(ConsentManager.Ownership.EXTERNAL);
                consentManager.updateExternalConsentState(
                        activity.getApplicationContext(), externalCanRequestAds);
                completeInit(true, 0, null);
                if (externalCanRequestAds) {
                    startMaxForExternalConsent(activity);
                }
            } else if (providerConfig instanceof GarleLioConsentConfig) {
                // 托管模式：GarleLio 拥有原生表单展示权。
                GarleLioConsentConfig garlelioConfig = (GarleLioConsentConfig) providerConfig;
                // GarleLio-managed mode marks consent as not MAX-managed before requesting it.
                ConsentManager.getInstance().setMaxManaged(false);
                // The init callback is held until this consent callback runs.
                ConsentManager.getInstance().requestConsent(activity,
                        ConsentManager.Provider.GARLELIO,
                        garlelioConfig.delayConsent,
                        (status, errorMessage) -> {
                            // delayConsent：init 直接完成，MAX 初始化推后到 showConsentForm。
                            if (garlelioConfig.delayConsent) {
                                // With delayConsent, init succeeds without MAX; showConsentForm
                                // later runs ensureMediationInit.
                                Logger.i(TAG, "delayConsent: GarleLio init done, defer MAX until showConsentForm");
                                completeInit(true, 0, null);
                                return;
                            }
                            // 非延迟：consent 结束后初始化 MAX。
                            startMaxInitForSdkInit(activity);
                        });
            } else {
                // 其他模式直接初始化 MAX。
                startMaxInitForSdkInit(activity);
            }
        } catch (Throwable e) {
            Logger.e(TAG, "Consent initialization failed", e);
            // A throw while starting consent fails init; failures inside the later consent
            // callback are not caught here.
            completeInit(false, -1, safeMessage(e, "Consent initialization failed"));
        }
    }

    /**
     * SDK 初始化时的 MAX bootstrap，结果决定 init 回调。
     */
    private void startMaxInitForSdkInit(Activity activity) {
        // Mediation init's result becomes the host's init result.
        ensureMediationInit(activity, new InitCallback() {
            @Override
            public void onInitSuccess() {
                completeInit(true, 0, null);
            }

            @Override
            public void onInitFailed(int code, String message) {
                completeInit(false, code, message);
            }
        });
    }

    /**
     * externalConsent 路径：externalCanRequestAds=true 时触发 MAX init。
     * ensureMediationInit 内部 single-flight 保证不会重复启动。
     */
    private void startMaxForExternalConsent(Activity activity) {
        // Init has already completed in this path, so the mediation result is only logged.
        ensureMediationInit(activity, new InitCallback() {
            @Override
            public void onInitSuccess() {
                Logger.i(TAG, "External consent: MAX is ready");
            }

            @Override
            public void onInitFailed(int code, String message) {
                Logger.e(TAG, "External consent: MAX init failed: " + code + " - " + message);
            }
        });
    }

    /**
     * 设置用户是否同意 GDPR。
     */
    public void setHasUserConsent(boolean consent) {
        // Passed through whether or not init has run.
        MediationSdkManager.getInstance().setHasUserConsent(consent);
    }

    public void setDoNotSell(boolean doNotSell) {
        MediationSdkManager.getInstance().setDoNotSell(doNotSell);
    }

    public void setCustomConsentListener(CustomConsentListener listener) {
        ConsentManager.getInstance().setCustomConsentListener(listener);
    }

    public void finishCustomConsent(boolean granted) {
        ConsentManager.getInstance().finishCustomConsent(granted);
    }

    /**
     * 宿主在外部 consent 状态变化后调用。SDK 初始化前只缓存该值。
     * external=false 只更新 gate，不触发 MAX init。
     */
    public void updateExternalConsentState(Activity activity, boolean canRequestAds) {
        // Cached first, so if init has not reached the consent phase yet, startConsentThenInit
        // picks up this value.
        this.externalCanRequestAds = canRequestAds;
        GarleLioConfig cfg = this.config;
        // Before core init the value is only cached; config alone is not enough because
        // coreInitialized is set later in the start.
        if (cfg == null || !coreInitialized) {
            Logger.i(TAG, "External consent cached until SDK initialization: " + canRequestAds);
            return;
        }
        if (!(cfg.consentConfig instanceof ExternalConsentConfig)) {
            Logger.w(TAG, "updateExternalConsentState ignored outside External mode");
            return;
        }
        Context appContext = GarleLioContextManager.getInstance().getApplicationContext();
        if (appContext == null) {
            return;
        }
        // changed comes from ConsentManager and tells whether the stored state differed.
        boolean changed = ConsentManager.getInstance()
                .updateExternalConsentState(appContext, canRequestAds);
        // A false value only updates the stored state; mediation that is already running is left
        // as is.
        if (!canRequestAds) {
            return;
        }
        // When MAX is already running, AdManager is told only on a real change, so repeated true
        // calls do not re-trigger it.
        if (MediationSdkManager.getInstance().isInitialized()) {
            if (changed) {
                AdManager.getInstance().onExternalConsentGranted();
            }
            return;
        }
        // MAX init needs a usable activity; the next true update with a valid activity retries.
        if (!isActivityValid(activity)) {
            Logger.w(TAG, "External consent is true but Activity is invalid; MAX init deferred");
            return;
        }
        startMaxForExternalConsent(activity);
    }

    /**
     * 幂等的 MAX 初始化：已初始化时直接回调成功，并发请求共用同一次初始化。
     */
    public void ensureMediationInit(Activity activity, InitCallback cb) {
        // A null callback gets no init at all.
        if (cb == null) {
            return;
        }
        // Fast path: an already running mediation SDK answers success without touching the gate.
        if (MediationSdkManager.getInstance().isInitialized()) {
            dispatchInitSuccess(cb);
            return;
        }
        // GarleLio 托管模式下，若 AdManager 持有的当前 Activity 有效且不是隐私弹窗，
        // 改用该 Activity 继续 init。
        Activity currentActivity = AdManager.getInstance().getCurrentActivity();
        if (config != null
                && config.consentConfig instanceof GarleLioConsentConfig
                && isActivityValid(currentActivity)
                && !(currentActivity instanceof PrivacyDialogActivity)) {
            activity = currentActivity;
        }
        if (!isActivityValid(activity)) {
            dispatchInitFailure(cb, -1, "Invalid Activity");
            return;
        }
        // Effectively final copy for the lambda, since activity may be reassigned above.
        Activity initActivity = activity;
        // The done flag is always false because the fast path above already covers the initialized
        // case; concurrent callers share one AdManager.init through the gate.
        mediationInitGate.request(cb, false,
                () -> {
                    Logger.i(TAG, "Starting mediation (MAX) init");
                    AdManager.getInstance().init(initActivity, new InitCallback() {
                        @Override
                        public void onInitSuccess() {
                            finishMediationInit(true, 0, null);
                        }

                        @Override
                        public void onInitFailed(int code, String message) {
                            finishMediationInit(false, code, message);
                        }
                    });
                },
                INIT_DISPATCHER);
    }

    private void finishMediationInit(boolean success, int errorCode, String errorMessage) {
        mediationInitGate.finish(success, errorCode, errorMessage, INIT_DISPATCHER);
    }

    private void completeInit(boolean success, int errorCode, String errorMessage) {
        // Set before finishing the gate so the controller getters work inside the posted
        // callbacks.
        initialized = success;
        initGate.finish(success, errorCode, errorMessage, INIT_DISPATCHER);
    }

    private static void dispatchInitSuccess(InitCallback cb) {
        ThreadUtil.runOnMainThread(cb::onInitSuccess);
    }

    private static void dispatchInitFailure(InitCallback cb, int errorCode, String errorMessage) {
        ThreadUtil.runOnMainThread(() -> cb.onInitFailed(errorCode, errorMessage));
    }

    /**
     * 设置业务账号 userId。核心初始化完成前只保存并同步给 GA SDK，之后走登录流程。
     */
    public void setUserId(String userId) {
        // Null or blank ids are ignored.
        if (userId == null || userId.trim().isEmpty()) {
            return;
        }
        // Before core init the id is stored and synced to GA here; continueInitAfterLocalConfigs
        // syncs it again and refreshes configs for it.
        if (!coreInitialized) {
            GarleLioContextManager.getInstance().setUserId(userId);
            // 核心初始化前到达时，在这里绑定 GA 用户标识。
            GarlelioGAManager.getInstance().syncUserIdToGaSdk();
        } else {
            AdManager.getInstance().onUserLogin(userId);
        }
    }

    /**
     * 读取广告收益快照；核心初始化完成前返回空快照。
     */
    public AdValueSnapshot getAdValueSnapshot() {
        // Example: called right after init starts but before local configs resolve, it returns
        // AdValueSnapshot.empty().
        return coreInitialized ? AdManager.getInstance().getAdValueSnapshot() : AdValueSnapshot.empty();
    }

    /**
     * 设置用户数值参数（用于策略请求）。
     */
    public void setUserNumber(Number userNumber) {
        StrategyRequestParameters.getInstance().setUserNumber(userNumber);
    }

    /**
     * 设置自定义数据（用于策略请求）。
     */
    public void setCustomData(Object customData) {
        StrategyRequestParameters.getInstance().setCustomData(customData);
    }

    /**
     * 设置用户注册时间戳。
     */
    public void setUserRegisterTimestamp(long timestamp) {
        GarleLioContextManager.getInstance().setUserRegisterTimestamp(timestamp);
    }

    public MediationSdkManager getMediationSdkManager() {
        // Null before init succeeds and after a failed init; the controller getters below follow
        // the same rule.
        return initialized ? MediationSdkManager.getInstance() : null;
    }

    public boolean isSdkInitialized() {
        // Reports mediation state, not the initialized flag, so it can be false after a successful
        // init with delayConsent or external consent still false.
        return MediationSdkManager.getInstance().isInitialized();
    }

    public AdTypeController getRewardController() {
        return initialized ? AdManager.getInstance().getRewardController() : null;
    }

    public AdTypeController getInterstitialController() {
        return initialized ? AdManager.getInstance().getInterstitialController() : null;
    }

    public BannerController getBannerController() {
        return initialized ? AdManager.getInstance().getBannerController() : null;
    }

    public String getVersion() {
        return "1.4.2";
    }

    private static boolean isActivityValid(Activity activity) {
        // Finishing or destroyed activities count as unusable.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    private static String safeMessage(Throwable e, String fallback) {
        // Exceptions with a null message fall back to the caller's text.
        return e.getMessage() != null ? e.getMessage() : fallback;
    }
}
