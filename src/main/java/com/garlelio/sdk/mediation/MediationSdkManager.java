/*
 * Single shared entry point that holds one mediation adapter, initializes it, and forwards load,
 * readiness, show, consent, banner and event calls to it. The adapter is set through
 * registerAdapter() or found by reflection in init(). After that, init(activity, config, callback)
 * must succeed before load, show, isReady, createBanner or trackMaxEvent do anything but fail or
 * return defaults. Each forwarding method reads the adapter field once into a local and catches
 * any Throwable from the adapter, turning it into a log line plus a failure callback or default
 * value. Load, show, init and consent callbacks reach the caller on the main thread.
 */
package com.garlelio.sdk.mediation;

import android.app.Activity;
import android.content.Context;

import com.garlelio.sdk.infra.Logger;
import com.garlelio.sdk.infra.SingleFlightGate;
import com.garlelio.sdk.infra.ThreadUtil;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 聚合适配器的单例入口：注册 {@link IMediationAdapter}，初始化，并转发加载、就绪判断、展示与 Banner 操作。
 *
 * <p>Banner 仅当适配器同时实现 {@link IBannerMediationAdapter} 且已初始化时可用，见 {@link #supportsBanner()}。
 */
public class MediationSdkManager {

    /**
     * Tried in array order by registerDefaultAdapters(). They are kept as names rather than class
     * references so the class need not be present when its module is left out.
     */
    private static final String ADAPTER_MAX = "com.garlelio.sdk.mediation.max.MaxAdapter";
    private static final String[] ADAPTER_CLASS_NAMES = {
            ADAPTER_MAX
    };

    private static final String TAG = "MediationSdkManager";

    private static final MediationSdkManager INSTANCE = new MediationSdkManager();

    /**
     * True only after the current adapter reported a successful init. registerAdapter() clears it,
     * and a failed init leaves it false, so init can be tried again.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * registerAdapter() checks whether this gate is in flight. init passes it each caller's
     * callback together with the work that starts adapter init, and finishInitialization() hands
     * the outcome back through it with DISPATCHER.
     */
    private final SingleFlightGate<IMediationAdapter.InitCallback> initGate =
            new SingleFlightGate<>();
    /**
     * Volatile and replaceable; each method copies it to a local first, so one call works against
     * a single adapter even if another thread swaps it.
     */
    private volatile IMediationAdapter adapter;

    /**
     * Routes gate outcomes through the same main-thread helpers used for the immediate success and
     * failure paths.
     */
    private static final SingleFlightGate.ResultDispatcher<IMediationAdapter.InitCallback> DISPATCHER =
            new SingleFlightGate.ResultDispatcher<IMediationAdapter.InitCallback>() {
                @Override
                public void onSuccess(IMediationAdapter.InitCallback cb) {
                    dispatchInitSuccess(cb);
                }

                @Override
                public void onFailure(IMediationAdapter.InitCallback cb, int code, String message) {
                    dispatchInitFailure(cb, code, message);
                }
            };

    public static MediationSdkManager getInstance() { return INSTANCE; }

    private MediationSdkManager() {}

    /**
     * Each class needs a public no-argument constructor, and the loop stops at the first one that
     * implements IMediationAdapter. A missing class is logged at debug level and any other failure
     * at error level, and then the next name is tried.
     */
    private void registerDefaultAdapters() {
        for (String className : ADAPTER_CLASS_NAMES) {
            try {
                Class<?> clazz = Class.forName(className);
                Object instance = clazz.getDeclaredConstructor().newInstance();
                if (instance instanceof IMediationAdapter) {
                    registerAdapter((IMediationAdapter) instance);
                    Logger.i(TAG, "Auto-registered adapter: " + className);
                    return;
                }
            } catch (ClassNotFoundException e) {
                Logger.d(TAG, "Adapter not found (module not included): " + className);
            } catch (Throwable t) {
                Logger.e(TAG, "Failed to instantiate adapter: " + className, t);
            }
        }
    }

    // ── Adapter 管理 ────────────────────────────────────────────────────────

    /**
     * 注册聚合适配器。
     * 再次传入<strong>同一实例</strong>为幂等无操作。
     * 与当前不同的实例在「无 init 进行中」时可覆盖；若 init 处于进行中则忽略。
     * <strong>替换</strong>实例后须再调 {@link #init} 重新初始化。
     */
    public void registerAdapter(IMediationAdapter adapter) {
        // Identity check: passing the current instance again keeps its initialized state.
        if (this.adapter == adapter) {
            return;
        }
        // A pending init was started on the old adapter, and swapping now would let its result set
        // initialized for a different instance.
        if (initGate.isInFlight()) {
            Logger.w(TAG, "Ignoring adapter replacement while initialization is in progress");
            return;
        }
        this.adapter = adapter;
        // Until init runs again, load, show and isReady fail as not initialized.
        initialized.set(false);
        Logger.i(TAG, "Adapter registered: " + adapter.getClass().getSimpleName());
    }

    public IMediationAdapter getAdapter() { return adapter; }

    public boolean hasAdapter() { return adapter != null; }

    /** 未注册适配器时自动注册默认适配器。 */
    public void init() {
        // Only registers a default adapter. It does not start SDK initialization, and it does
        // nothing if an adapter is already set.
        if (adapter == null) {
            registerDefaultAdapters();
        }
    }

    // ── SDK 初始化 ──────────────────────────────────────────────────────────
    public void init(Activity activity, IMediationAdapter.InitConfig config,
            IMediationAdapter.InitCallback callback) {
        IMediationAdapter currentAdapter = adapter;
        if (currentAdapter == null) {
            dispatchInitFailure(callback, -1, "No mediation adapter registered");
            return;
        }
        // When already initialized, success goes to the main thread without touching the adapter
        // again.
        if (initialized.get()) {
            dispatchInitSuccess(callback);
            return;
        }
        // The work captures currentAdapter, so initialization targets the adapter read at the
        // start of this call.
        initGate.request(callback, false, () -> {
            try {
                currentAdapter.init(activity, config, new IMediationAdapter.InitCallback() {
                    @Override
                    public void onInitialized() {
                        // The adapter may have been replaced before the gate request started.
                        if (adapter != currentAdapter) {
                            finishInitialization(false, -1, "Mediation adapter was replaced");
                            return;
                        }
                        finishInitialization(true, 0, null);
                    }

                    @Override
                    public void onInitFailed(int code, String message) {
                        finishInitialization(false, code, message);
                    }
                });
            } catch (Throwable t) {
                // A synchronous throw from the adapter ends the flight as a failure with code -1
                // and the throwable's message when it has one.
                Logger.e(TAG, "Mediation SDK init threw", t);
                finishInitialization(false, -1, safeMessage(t, "Mediation SDK init failed"));
            }
        }, DISPATCHER);
    }

    private void finishInitialization(boolean ok, int code, String message) {
        // The flag is written before the gate is finished, so code reacting to the outcome already
        // sees the new value; a failure sets it false.
        initialized.set(ok);
        if (ok) {
            Logger.i(TAG, "Mediation SDK initialized");
        } else {
            Logger.e(TAG, "Mediation SDK init failed: " + code + " - "
                    + (message != null ? message : "Mediation SDK init failed"));
        }
        initGate.finish(ok, code, message, DISPATCHER);
    }

    private static void dispatchInitSuccess(IMediationAdapter.InitCallback callback) {
        // Goes through ThreadUtil.runOnMainThread, so init results reach callers on the main
        // thread whichever thread the adapter answered on.
        ThreadUtil.runOnMainThread(callback::onInitialized);
    }

    private static void dispatchInitFailure(IMediationAdapter.InitCallback callback, int code,
            String message) {
        ThreadUtil.runOnMainThread(() -> callback.onInitFailed(code, message));
    }

    private static String safeMessage(Throwable throwable, String fallback) {
        String message = throwable.getMessage();
        return message != null ? message : fallback;
    }

    /**
     * Returns false when no adapter is registered or the adapter throws, and needs no
     * initialization to ask.
     */
    public boolean isConsentFormRequired(Activity activity) {
        IMediationAdapter currentAdapter = adapter;
        if (currentAdapter == null) {
            return false;
        }
        try {
            return currentAdapter.isConsentFormRequired(activity);
        } catch (Throwable t) {
            Logger.e(TAG, "isConsentFormRequired threw", t);
            return false;
        }
    }

    public void showConsentForm(Activity activity,
            IMediationAdapter.ConsentFormCallback callback) {
        IMediationAdapter currentAdapter = adapter;
        // Without an adapter the callback still fires once, on the main thread, with error code
        // -1.
        if (currentAdapter == null) {
            ThreadUtil.runOnMainThread(() ->
                    callback.onConsentFormDismissed(new IMediationAdapter.AdError(-1,
                            "No mediation adapter registered")));
            return;
        }
        try {
            // The adapter's dismissal, with or without an error, is re-posted to the main thread
            // before it reaches the caller.
            currentAdapter.showConsentForm(activity, error -> ThreadUtil.runOnMainThread(
                    () -> callback.onConsentFormDismissed(error)));
        } catch (Throwable t) {
            Logger.e(TAG, "showConsentForm threw", t);
            ThreadUtil.runOnMainThread(() ->
                    callback.onConsentFormDismissed(new IMediationAdapter.AdError(-1,
                            safeMessage(t, "Consent form failed"))));
        }
    }

    public boolean isInitialized() { return initialized.get(); }

    // ── 加载 ────────────────────────────────────────────────────────────────

    /**
     * 加载广告。
     * 若 SDK 尚未初始化则立即回调 {@code onAdLoadFailed(AdError(-1,"SDK not initialized"))}。
     */
    public void load(String adUnitId, String adFormat, Activity activity,
            IMediationAdapter.LoadCallback callback) {
        IMediationAdapter currentAdapter = adapter;
        // Both checks are needed, because a freshly registered adapter has initialized false until
        // init completes.
        if (!initialized.get() || currentAdapter == null) {
            dispatchLoadFailure(callback,
                    new IMediationAdapter.AdError(-1, "SDK not initialized"));
            return;
        }
        try {
            currentAdapter.load(adUnitId, adFormat, activity, new IMediationAdapter.LoadCallback() {
                @Override
                public void onAdLoaded(IMediationAdapter.AdInfo adInfo) {
                    ThreadUtil.runOnMainThread(() -> callback.onAdLoaded(adInfo));
                }

                @Override
                public void onAdLoadFailed(IMediationAdapter.AdError error) {
                    dispatchLoadFailure(callback, error);
                }

                @Override
                public boolean onCachedAdReplaced(IMediationAdapter.AdInfo adInfo) {
                    return callback.onCachedAdReplaced(adInfo);
                }
            });
        } catch (Throwable t) {
            Logger.e(TAG, "Mediation load threw, adUnitId=" + adUnitId, t);
            dispatchLoadFailure(callback,
                    new IMediationAdapter.AdError(-1, safeMessage(t, "Mediation load failed")));
        }
    }

    private static void dispatchLoadFailure(IMediationAdapter.LoadCallback callback,
            IMediationAdapter.AdError error) {
        ThreadUtil.runOnMainThread(() -> callback.onAdLoadFailed(error));
    }

    private static void dispatchShowFailure(IMediationAdapter.ShowCallback callback,
            IMediationAdapter.AdError error) {
        ThreadUtil.runOnMainThread(() -> callback.onAdDisplayFailed(error));
    }

    /** 销毁指定广告位在适配器中的资源；未注册适配器时无操作。 */
    public void destroy(String adUnitId) {
        // No initialized check here, so resources can be released for any registered adapter.
        IMediationAdapter currentAdapter = adapter;
        if (currentAdapter == null) {
            return;
        }
        try {
            currentAdapter.destroy(adUnitId);
        } catch (Throwable t) {
            Logger.e(TAG, "Mediation destroy threw, adUnitId=" + adUnitId, t);
        }
    }

    /**
     * 创建 Banner。
     *
     * @return 未初始化、未注册 Banner 适配器或适配器内部异常时返回 null
     */
    public IBannerMediationAdapter.BannerHandle createBanner(String adUnitId, Context context,
            IBannerMediationAdapter.BannerConfig config, String placement,
            IBannerMediationAdapter.BannerCallback callback) {
        IMediationAdapter current = adapter;
        // The instanceof test is false for a null adapter, so it also covers the unregistered
        // case.
        if (!initialized.get() || !(current instanceof IBannerMediationAdapter)) {
            return null;
        }
        try {
            // The banner callback is handed to the adapter unwrapped, so it runs on whatever
            // thread the adapter uses.
            return ((IBannerMediationAdapter) current).createBanner(adUnitId, context, config, placement,
                    callback);
        } catch (Throwable t) {
            Logger.e(TAG, "Mediation createBanner threw, adUnitId=" + adUnitId, t);
            return null;
        }
    }

    /** 加载 Banner。 */
    public void loadBanner(IBannerMediationAdapter.BannerHandle handle, String adUnitId) {
        // Banner handle operations do not check initialized. Any throw, including one from a null
        // handle inside the lambda, is caught and logged.
        runBannerHandle("loadBanner", () -> handle.load(adUnitId));
    }

    public void setBannerBackgroundColor(IBannerMediationAdapter.BannerHandle handle,
            int backgroundColor) {
        runBannerHandle("setBannerBackgroundColor",
                () -> handle.setBackgroundColor(backgroundColor));
    }

    public void startBannerAutoRefresh(IBannerMediationAdapter.BannerHandle handle) {
        runBannerHandle("startBannerAutoRefresh", () -> handle.startAutoRefresh());
    }

    public void stopBannerAutoRefresh(IBannerMediationAdapter.BannerHandle handle) {
        runBannerHandle("stopBannerAutoRefresh", () -> handle.stopAutoRefresh());
    }

    public void destroyBanner(IBannerMediationAdapter.BannerHandle handle) {
        // Checked first because the method reference handle::destroy throws on a null handle when
        // it is formed, which happens outside runBannerHandle's try.
        if (handle == null) return;
        runBannerHandle("destroyBanner", handle::destroy);
    }

    /** 已初始化且当前适配器实现了 {@link IBannerMediationAdapter} 时返回 true。 */
    public boolean supportsBanner() {
        return initialized.get() && adapter instanceof IBannerMediationAdapter;
    }

    private void runBannerHandle(String operation, Runnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            Logger.e(TAG, "Mediation " + operation + " threw", t);
        }
    }

    /** 已初始化且适配器报告广告就绪时返回 true；适配器异常时返回 false。 */
    public boolean isReady(String adUnitId, String adFormat) {
        IMediationAdapter currentAdapter = adapter;
        if (!initialized.get() || currentAdapter == null) {
            return false;
        }
        try {
            // A throw is reported as not ready rather than propagated.
            return currentAdapter.isReady(adUnitId, adFormat);
        } catch (Throwable t) {
            Logger.e(TAG, "Mediation isReady threw, adUnitId=" + adUnitId, t);
            return false;
        }
    }

    public void show(String adUnitId, String adFormat, Activity activity,
            IMediationAdapter.ShowCallback callback) {
        IMediationAdapter currentAdapter = adapter;
        // The failure goes to onAdDisplayFailed on the main thread with code -1, and the adapter
        // is not called.
        if (!initialized.get() || currentAdapter == null) {
            dispatchShowFailure(callback,
                    new IMediationAdapter.AdError(-1, "SDK not initialized"));
            return;
        }
        try {
            currentAdapter.show(adUnitId, adFormat, activity, new IMediationAdapter.ShowCallback() {
                @Override
                public void onAdDisplayed(IMediationAdapter.AdInfo adInfo) {
                    ThreadUtil.runOnMainThread(() -> callback.onAdDisplayed(adInfo));
                }

                @Override
                public void onAdHidden(IMediationAdapter.AdInfo adInfo) {
                    ThreadUtil.runOnMainThread(() -> callback.onAdHidden(adInfo));
                }

                @Override
                public void onAdDisplayFailed(IMediationAdapter.AdError error) {
                    dispatchShowFailure(callback, error);
                }

                @Override
                public void onAdClicked(IMediationAdapter.AdInfo adInfo) {
                    ThreadUtil.runOnMainThread(() -> callback.onAdClicked(adInfo));
                }

                @Override
                public void onUserRewarded(IMediationAdapter.AdInfo adInfo) {
                    ThreadUtil.runOnMainThread(() -> callback.onUserRewarded(adInfo));
                }

                @Override
                public void onAdRevenuePaid(IMediationAdapter.AdRevenueInfo revenue) {
                    ThreadUtil.runOnMainThread(() -> callback.onAdRevenuePaid(revenue));
                }

                @Override
                public boolean onShowWillDispatch(boolean hasListener) {
                    return callback.onShowWillDispatch(hasListener);
                }

                @Override
                public boolean observesFailedShow() {
                    return callback.observesFailedShow();
                }

                @Override
                public void onShowDispatched() {
                    callback.onShowDispatched();
                }
            });
        } catch (Throwable t) {
            Logger.e(TAG, "Mediation show threw, adUnitId=" + adUnitId, t);
            dispatchShowFailure(callback,
                    new IMediationAdapter.AdError(-1, safeMessage(t, "Mediation show failed")));
        }
    }

    /**
     * 打开第三方聚合 SDK 自带的 Mediation Debugger。未注册适配器时无操作。
     */
    public void showMediationDebugger(Activity activity) {
        IMediationAdapter currentAdapter = adapter;
        if (currentAdapter == null) {
            return;
        }
        try {
            currentAdapter.showMediationDebugger(activity);
        } catch (Throwable t) {
            Logger.e(TAG, "showMediationDebugger threw", t);
        }
    }
    /** 在主线程把用户「不出售数据」开关透传给适配器；尚未注册适配器时先尝试自动注册。 */
    public void setDoNotSell(boolean doNotSell) {
        // Runs on the main thread and does not require initialization, so the flag can be passed
        // before init. The adapter field is read after init(), so an auto-registered adapter
        // receives the value.
        ThreadUtil.runOnMainThread(() -> {
            init();
            if (adapter != null) {
                adapter.setDoNotSell(doNotSell);
            }
        });
    }

    /** 在主线程把用户同意状态透传给适配器；尚未注册适配器时先尝试自动注册。 */
    public void setHasUserConsent(boolean hasUserConsent) {
        // Same pattern as setDoNotSell(): it tries auto-registration, then forwards the consent
        // flag if an adapter now exists.
        ThreadUtil.runOnMainThread(() -> {
            init();
            if (adapter != null) {
                adapter.setHasUserConsent(hasUserConsent);
            }
        });
    }

    public void trackMaxEvent(String eventName, Map<String, String> parameters) {
        // A null or empty event name is dropped with a warning before the adapter is consulted.
        if (eventName == null || eventName.isEmpty()) {
            Logger.w(TAG, "trackMaxEvent ignored: eventName is empty");
            return;
        }
        IMediationAdapter currentAdapter = adapter;
        // Events are not queued: anything tracked before init succeeds is logged and discarded.
        if (!initialized.get() || currentAdapter == null) {
            Logger.w(TAG, "trackMaxEvent ignored: MAX is not initialized");
            return;
        }
        try {
            // Parameters are handed over as given, null included.
            currentAdapter.trackMaxEvent(eventName, parameters);
        } catch (Throwable t) {
            Logger.e(TAG, "trackMaxEvent threw, eventName=" + eventName, t);
        }
    }
}
