/*
 * Keeps the process-wide active ad strategy package and the privacy regulation derived from
 * strategy responses. The call order is init, then resolveStrategySync, then startInitialRefresh.
 * resolveStrategySync binds a valid cached package or the bundled default. After that, refresh
 * requests go through StrategyRefreshGate, and each granted ticket is fetched on a single-thread
 * executor. Responses are applied on the main thread only while the ticket's generation and user
 * id still match the latest request, so a response left over from a user switch is dropped. Each
 * finished response also sets the privacy regulation and releases the callers queued in
 * awaitInitialResponse.
 */
package com.garlelio.sdk.strategy;

import android.content.Context;

import com.garlelio.sdk.abtest.AbExposureReporter;
import com.garlelio.sdk.ad.AdManager;
import com.garlelio.sdk.consent.ConsentManager;
import com.garlelio.sdk.consent.PrivacyPolicyConfig;
import com.garlelio.sdk.context.GarleLioContextManager;
import com.garlelio.sdk.device.DeviceInfo;
import com.garlelio.sdk.device.DeviceInfoCollector;
import com.garlelio.sdk.ga.GarlelioGAManager;
import com.garlelio.sdk.infra.LocalStorage;
import com.garlelio.sdk.infra.Logger;
import com.garlelio.sdk.infra.NetworkClient;
import com.garlelio.sdk.infra.ServerTimeClock;
import com.garlelio.sdk.infra.ThreadUtil;
import com.garlelio.sdk.strategy.model.StrategyPackage;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class StrategyManager {

    private static final String TAG = "StrategyManager";
    private static final StrategyManager INSTANCE = new StrategyManager();
    /**
     * One worker thread, so fetch starts, failure handling and cache saves run one at a time in
     * submission order.
     */
    private static final ExecutorService FETCH_EXECUTOR = Executors.newSingleThreadExecutor();

    private final Gson gson = new Gson();
    private Context context;
    private StrategyCache cache;
    private StrategyFetcher fetcher;

    /**
     * Volatile because the fetch executor reads it and the main thread and the response handlers
     * replace it.
     */
    private volatile StrategyPackage currentStrategy;
    private volatile boolean currentIsRemote;
    /**
     * Set while a local resolution succeeds or is in progress, and reset when it fails so a later
     * call can retry.
     */
    private final AtomicBoolean strategyResolved = new AtomicBoolean(false);
    /**
     * Until startInitialRefresh sets this, requestRefresh does nothing, so earlier user or
     * interval triggers are dropped.
     */
    private final AtomicBoolean initialRefreshStarted = new AtomicBoolean(false);
    /**
     * This and lastRequestedUserId describe the most recently started refresh. Both are written
     * together under identityLock and compared in isCurrentIdentityLocked.
     */
    private final AtomicLong identityGeneration = new AtomicLong(0);
    private final Object identityLock = new Object();
    private final ExperimentAssignmentCache experimentCache = ExperimentAssignmentCache.getInstance();
    /**
     * Stays RELEASE until init supplies the real mode, and it selects both the cache mode and the
     * bundled asset.
     */
    private AdConfigMode configMode = AdConfigMode.RELEASE;
    private String lastRequestedUserId;
    private final StrategyRefreshGate refreshGate =
            new StrategyRefreshGate(android.os.SystemClock::elapsedRealtime);
    // Default "unknown" until a config response sets the regulation.
    private volatile String privacyRegulation = "unknown";
    /**
     * These diagnostic strings and the waiter state below are guarded by this object's monitor.
     */
    private String privacyRequestStatus = "not_requested";
    private String privacyRegulationSource = "pending";
    private String privacyResponseKind = "none";
    private boolean initialResponseFinished;
    /**
     * Callers queued before the first privacy response; finishPrivacyResponse drains the list once
     * on the main thread.
     */
    private final List<Runnable> initialResponseWaiters = new ArrayList<>();

    private StrategyManager() {}

    public String privacyRegulation() {
        return privacyRegulation;
    }

    /**
     * Reports the regulation as "pending" until a first response has finished, even though the
     * field already holds its default.
     */
    public synchronized Map<String, String> privacyDiagnostics() {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("regulation", initialResponseFinished ? privacyRegulation : "pending");
        values.put("source", privacyRegulationSource);
        values.put("request", privacyRequestStatus);
        values.put("response", privacyResponseKind);
        return Collections.unmodifiableMap(values);
    }

    /**
     * The check and the add happen under the same monitor that finishPrivacyResponse uses to drain
     * the list, so a waiter can never be added after the drain and missed. When the response has
     * already finished, the callback is posted to the main thread.
     */
    public synchronized void awaitInitialResponse(Runnable ready) {
        if (initialResponseFinished) ThreadUtil.runOnMainThread(ready);
        else initialResponseWaiters.add(ready);
    }

    private void finishPrivacyResponse(
            String regulation,
            long generation,
            String userId
    ) {
        // Derives the response kind from the regulation: null means "failure", any other value
        // means "full".
        finishPrivacyResponse(
                regulation,
                generation,
                userId,
                regulation == null ? "failure" : "full"
        );
    }

    private void finishPrivacyResponse(
            String regulation,
            long generation,
            String userId,
            String kind
    ) {
        // Runs on the main thread and does nothing when a newer refresh or another user has taken
        // over since this request began.
        ThreadUtil.runOnMainThread(() -> {
            if (!isCurrentIdentity(generation, userId)) return;
            // A failure after the first response keeps the previous regulation. Before the first
            // response, even a failure (null) goes through normalizeRegulation so a value is
            // always set.
            this.privacyRegulation = regulation == null && initialResponseFinished
                    ? privacyRegulation
                    : PrivacyPolicyConfig.normalizeRegulation(regulation);
            // Consent is notified on every accepted response, even when the regulation is
            // unchanged.
            ConsentManager.getInstance().onRegulationChanged(privacyRegulation);
            final List<Runnable> waiters;
            synchronized (this) {
                privacyRequestStatus = regulation == null ? "failed" : "success";
                privacyResponseKind = kind;
                // The source becomes "server" (or "demo_mock") on success. It is set to "fallback"
                // only when the very first response failed, and later failures leave it unchanged.
                if (regulation != null) {
                    privacyRegulationSource = isDemoDebugFixture() ? "demo_mock" : "server";
                } else if (!initialResponseFinished) {
                    privacyRegulationSource = "fallback";
                }
                initialResponseFinished = true;
                // Waiters are copied and cleared under the lock but run outside it, and each one
                // runs through runSafely with the "privacy-ready" label.
                waiters = new ArrayList<>(initialResponseWaiters);
                initialResponseWaiters.clear();
            }
            for (Runnable waiter : waiters) ThreadUtil.runSafely("privacy-ready", waiter);
        });
    }

    public static StrategyManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, AdConfigMode configMode) {
        // The application context is kept so the singleton does not hold a shorter-lived
        // component's context.
        this.context = context.getApplicationContext();
        this.configMode = configMode;
        // requestRefresh treats a null cache or fetcher as not initialized and returns early.
        this.cache = new StrategyCache(LocalStorage.getInstance());
        this.fetcher = new StrategyFetcher(NetworkClient.getInstance());
    }

    /**
     * Waterfall step 1: before /config_request responds, use only a clearly matching
     * SDK-bound local cache; otherwise bind the bundled default strategy.
     */
    public void resolveStrategySync() {
        // Only one caller proceeds. Once a resolution succeeds, later calls return immediately.
        if (!strategyResolved.compareAndSet(false, true)) return;
        boolean resolved = false;
        try {
            // Both preparation steps run before load, so load reads a cache prepared for the
            // current SDK version and config mode.
            cache.prepareForSdkVersion();
            cache.prepareForMode(configMode);
            // Device info is handed to the analytics manager before the strategy is applied.
            DeviceInfo localDeviceInfo = DeviceInfoCollector.getInstance().collectSync();
            GarlelioGAManager.getInstance().setGarlelioDeviceInfo(localDeviceInfo);
            StrategyPackage local = cache.load();
            // A cached package that fails validation is also cleared, so it is not loaded again on
            // the next launch.
            if (local != null && validateForServing(local) != null) {
                cache.clear();
                local = null;
            }
            if (local != null) {
                currentStrategy = local;
                // A cached package counts as remote, which lets the first refresh send its
                // strategyVersion and receive not_modified.
                currentIsRemote = true;
                Logger.i(TAG, "Init: use cached strategy " + local.strategyVersion);
            } else {
                // Throws IOException when the asset is missing or invalid; the catch logs it and
                // the finally step re-enables resolution.
                currentStrategy = loadAssetsDefaultPackage();
                currentIsRemote = false;
                Logger.i(TAG, "Init: use bundled default strategy");
            }
            resolved = currentStrategy != null;
            if (resolved) {
                // Null because no previous strategy exists to carry display limits over from.
                currentStrategy.resolveDisplayLimits(null);
                applyRuntimeStrategy(currentStrategy);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Failed to resolve local strategy", e);
        } finally {
            // Also reached when an exception was thrown, so a failed resolution can be retried.
            if (!resolved) strategyResolved.set(false);
        }
    }

    /**
     * Enables refreshes and requests the initial one.
     */
    public void startInitialRefresh() {
        // Set before the request, otherwise requestRefresh would return at its initial-refresh
        // check.
        initialRefreshStarted.set(true);
        requestRefresh("init");
    }

    /**
     * Requests a refresh once a user id is set.
     */
    public void refreshForUser() {
        String userId = GarleLioContextManager.getInstance().getUserId();
        // A blank id or "0" does not trigger a refresh.
        if (hasUserId(userId)) requestRefresh("param_change");
    }

    /**
     * Requests an interval refresh; the refresh gate decides whether it runs.
     */
    public void refreshIfExpired() {
        requestRefresh("interval");
    }

    private void requestRefresh(String reason) {
        if (fetcher == null || cache == null || !initialRefreshStarted.get()) return;
        String userId = GarleLioContextManager.getInstance().getUserId();
        StrategyPackage strategy = currentStrategy;
        // When no strategy is active, refresh counts as enabled and the interval defaults to
        // 600_000 ms (ten minutes). The gate returns null to skip or defer the request, or a
        // ticket that carries the user id, generation, scene and forceFull flag.
        StrategyRefreshGate.Ticket ticket = refreshGate.request(
                hasUserId(userId) ? userId : "",
                reason,
                strategy == null || strategy.strategyRefreshEnabled(),
                strategy == null ? 600_000L : strategy.configRequestIntervalMs());
        if (ticket != null) startRefresh(ticket);
    }

    private void finishRefresh(long generation) {
        // Ending one refresh may hand back a queued ticket, which is started immediately, so the
        // gate runs refreshes one after another.
        StrategyRefreshGate.Ticket next = refreshGate.finish(generation);
        if (next != null) startRefresh(next);
    }

    public StrategyPackage current() { return currentStrategy; }

    /** Source of the active strategy, or "default". */
    public String source() {
        StrategyPackage strategy = currentStrategy;
        // A null, empty or whitespace-only response source reports as "default".
        return strategy != null && nonEmpty(strategy.responseStrategySource)
                ? strategy.responseStrategySource
                : "default";
    }

    private void startRefresh(StrategyRefreshGate.Ticket ticket) {
        synchronized (this) {
            // Shown in privacyDiagnostics until finishPrivacyResponse sets "success" or "failed".
            privacyRequestStatus = "requesting";
        }
        String userId = ticket.userId;
        // Send the cached version only for an active remote strategy with a valid
        // privacy regulation and no forced full request; otherwise request the full config.
        String matchVersion = ticket.forceFull || !currentIsRemote || currentStrategy == null
                || currentStrategy.privacy == null
                || !PrivacyPolicyConfig.isValidRegulation(currentStrategy.privacy.regulation) ? null
                : currentStrategy.strategyVersion;
        long generation = ticket.generation;
        // Recorded before any asynchronous work, so this ticket's callbacks pass the identity
        // check. A later ticket overwrites both values and makes these callbacks stale.
        synchronized (identityLock) {
            lastRequestedUserId = userId;
            identityGeneration.set(generation);
        }
        long requestStartMs = System.currentTimeMillis();
        Logger.i(TAG, "Start strategy refresh for user; cachedVersion=" + matchVersion);

        // The demo fixture path never touches the network: it marks the request as sent and feeds
        // the bundled package through the normal full-response handling.
        if (isDemoDebugFixture()) {
            FETCH_EXECUTOR.execute(() -> {
                try {
                    StrategyPackage fixture = loadAssetsDefaultPackage();
                    refreshGate.sent(generation);
                    ThreadUtil.runOnMainThread(() -> {
                        try {
                            handleFullResponse(generation, userId, requestStartMs, fixture);
                        } finally {
                            finishRefresh(generation);
                        }
                    });
                } catch (Exception error) {
                    Logger.w(TAG, "Demo Debug strategy mock failed", error);
                    finishPrivacyResponse(null, generation, userId);
                    finishRefresh(generation);
                }
            });
            return;
        }

        FETCH_EXECUTOR.execute(() -> ThreadUtil.runSafely("strategy-fetch", () -> {
            // Stale tickets are released before device info and attribution are collected, so no
            // work is done for an abandoned user.
            if (!isCurrentIdentity(generation, userId)) {
                finishRefresh(generation);
                return;
            }
            DeviceInfo device = DeviceInfoCollector.getInstance().collectSync();
            String anonymousId = GarleLioContextManager.getInstance().getAnonymousId();
            String sdkProjectId = GarleLioContextManager.getInstance().getProjectId();
            JsonObject installParameters = StrategyRequestParameters.collect(
                    context, device, ticket.scene);
            AttributionCache.Snapshot attribution =
                    AttributionCache.getInstance().snapshot(sdkProjectId, userId);
            // Attribution fields are sent only when the snapshot for this project and user is
            // known.
            if (attribution.known) {
                installParameters.addProperty("media_source", attribution.mediaSource);
                installParameters.addProperty("af_campaign", attribution.afCampaign);
            }
            // Index 0 is the device id and index 1 its type. The type goes into the install
            // parameters only when both are non-null, while the id is passed to fetch on its own.
            String[] strategyDeviceIdentity =
                    GarlelioGAManager.getInstance().strategyDeviceIdentity();
            String requestDeviceId = strategyDeviceIdentity[0];
            String requestDeviceIdType = strategyDeviceIdentity[1];
            if (requestDeviceId != null && requestDeviceIdType != null) {
                installParameters.addProperty("device_id_type", requestDeviceIdType);
            }
            // An absent user is sent as null. A null matchVersion makes the request ask for the
            // full config.
            fetcher.fetch(device, hasUserId(userId) ? userId : null, anonymousId,
                    requestDeviceId, appIdOrEmpty(), sdkProjectId, matchVersion, configMode,
                    installParameters, new StrategyFetcher.FetchControl() {
                        // Lets the fetcher abandon work once this ticket is no longer current.
                        @Override public boolean shouldContinue() {
                            return isCurrentIdentity(generation, userId);
                        }

                        @Override public void onDispatch() {
                            // Tells the gate the request has actually gone out.
                            refreshGate.sent(generation);
                        }
                    }, new StrategyFetcher.FetchCallback() {
                @Override public void onAttribution(JsonObject attribution) {
                    // Checking identity and writing attribution under identityLock keeps a new
                    // refresh from rebinding the identity in between. The project id must also be
                    // unchanged since the request started.
                    synchronized (identityLock) {
                        if (!isCurrentIdentityLocked(generation, userId)
                                || !Objects.equals(sdkProjectId,
                                        GarleLioContextManager.getInstance().getProjectId())) return;
                        AttributionCache.getInstance().update(
                                sdkProjectId, userId, attribution);
                    }
                }

                @Override public void onSuccess(StrategyPackage strategy) {
                    // The response is handled on the main thread, and the finally block releases
                    // the gate even when handling throws.
                    ThreadUtil.runOnMainThread(() -> ThreadUtil.runSafely(
                            "strategy-response",
                            () -> {
                                try {
                                    handleFullResponse(generation, userId, requestStartMs, strategy);
                                } finally {
                                    finishRefresh(generation);
                                }
                            }));
                }

                @Override public void onNotModified(StrategyPackage response) {
                    ThreadUtil.runOnMainThread(() -> ThreadUtil.runSafely(
                            "strategy-response",
                            () -> {
                                try {
                                    handleNotModified(
                                            generation, userId, requestStartMs, response);
                                } finally {
                                    finishRefresh(generation);
                                }
                            }));
                }

                @Override public void onFailure(Exception error) {
                    // Failures are handled on the fetch executor. A stale failure is neither
                    // reported nor applied, but it still releases the gate.
                    FETCH_EXECUTOR.execute(() -> {
                        try {
                            if (!isCurrentIdentity(generation, userId)) return;
                            Logger.w(TAG, "Strategy refresh failed; keep current strategy", error);
                            trackConfigUpdateError(error);
                            finishPrivacyResponse(null, generation, userId);
                        } finally {
                            finishRefresh(generation);
                        }
                    });
                }

                @Override public void onCancelled() {
                    // A cancelled fetch only releases the gate, leaving the strategy and privacy
                    // state unchanged.
                    FETCH_EXECUTOR.execute(() -> finishRefresh(generation));
                }
            });
        }));
    }

    private void handleFullResponse(long generation, String userId, long requestStartMs,
                                    StrategyPackage updated) {
        // Full responses are checked for staleness again here, because the identity may have
        // changed while the callback waited for the main thread.
        if (!isCurrentIdentity(generation, userId)) return;
        if (!nonEmpty(updated.responseStrategySource)) {
            updated.responseStrategySource = "server";
        }
        // A rejected package never becomes active, but its regulation, or "unknown" when privacy
        // is absent, still finishes the privacy response.
        String rejection = validateForServing(updated);
        if (rejection != null) {
            trackConfigUpdateError(new InvalidStrategyException(rejection));
            finishPrivacyResponse(
                    updated.privacy == null
                            ? "unknown" : updated.privacy.normalizedRegulation(),
                    generation,
                    userId);
            return;
        }
        // When both keys are present and differ, the new package is only cached for the next
        // process: its experiments are dropped, the active strategy stays, and an error is
        // reported.
        String lockedKey = AdManager.getInstance().lockedMaxSdkKey();
        if (nonEmpty(lockedKey) && nonEmpty(updated.maxSdkKey())
                && !lockedKey.equals(updated.maxSdkKey())) {
            // The MAX sdk key is locked for this process: cache the new strategy
            // for the next process and keep the active strategy.
            updated.experiments = null;
            FETCH_EXECUTOR.execute(() -> ThreadUtil.runSafely("strategy-cache",
                    () -> cache.save(updated)));
            trackConfigUpdateError(new InvalidStrategyException("MAX sdk key changed after initialization; cached for next process"));
            finishPrivacyResponse(
                    updated.privacy == null
                            ? "unknown" : updated.privacy.normalizedRegulation(),
                    generation,
                    userId);
            return;
        }
        // Experiments are detached before activation, so neither the active package nor the cached
        // copy holds them. They go only to the experiment cache and the exposure reporter.
        JsonElement experiments = updated.experiments;
        updated.experiments = null;
        final StrategyPackage previous;
        synchronized (identityLock) {
            // Checked again under the lock so the swap cannot interleave with a new ticket being
            // bound in startRefresh.
            if (!isCurrentIdentityLocked(generation, userId)) return;
            updateServerTime(updated.serverTimeMs);
            previous = currentStrategy;
            updated.resolveDisplayLimits(previous);
            // When the execution fingerprints match, the previous execution key is kept. For
            // example, a new package that changes only country data keeps the old identity, while
            // a changed fingerprint takes updated.executionKey().
            updated.executionIdentity = previous != null
                    && previous.executionFingerprint()
                            .equals(updated.executionFingerprint())
                    ? previous.executionKey() : updated.executionKey();
            currentStrategy = updated;
            currentIsRemote = true;
        }
        applyRuntimeStrategy(updated);
        finishPrivacyResponse(
                updated.privacy == null
                        ? "unknown" : updated.privacy.normalizedRegulation(),
                generation,
                userId);
        experimentCache.replace(experiments);
        AbExposureReporter.getInstance().reportForStrategy(updated, experiments, userId);

        // The strategy is already active; save it to the cache on the fetch executor.
        FETCH_EXECUTOR.execute(() -> ThreadUtil.runSafely("strategy-cache", () -> {
            if (!isCurrentIdentity(generation, userId)) return;
            if (!cache.save(updated)) {
                Logger.w(TAG, "Failed to cache active strategy; keep in-memory strategy");
            }
        }));
        // Null versions compare as empty strings, and a first activation (no previous strategy)
        // always counts as changed.
        boolean versionChanged = previous == null || !safe(previous.strategyVersion)
                .equals(safe(updated.strategyVersion));
        GarlelioGAManager.getInstance().trackAdStrategyUpdated(
                userId, updated, previous,
                System.currentTimeMillis() - requestStartMs, versionChanged);
        Logger.i(TAG, "Strategy activated; cache scheduled: " + updated.strategyVersion);
    }

    private void handleNotModified(long generation, String userId, long requestStartMs,
                                   StrategyPackage response) {
        if (!isCurrentIdentity(generation, userId)) return;
        // The privacy response is finished with kind "not_modified" before the active-strategy
        // check below, so the regulation applies even if that check fails.
        finishPrivacyResponse(
                response.privacy == null
                        ? "unknown" : response.privacy.normalizedRegulation(),
                generation,
                userId,
                "not_modified");
        JsonElement experiments = response.experiments;
        final StrategyPackage active;
        synchronized (identityLock) {
            if (!isCurrentIdentityLocked(generation, userId)) return;
            updateServerTime(response.serverTimeMs);
            active = currentStrategy;
            // A not_modified answer can only confirm a remote package. For the bundled default, or
            // with no strategy, it is reported as an error and nothing changes.
            if (!currentIsRemote || active == null) {
                trackConfigUpdateError(new InvalidStrategyException(
                        "not_modified received without an active remote strategy"));
                return;
            }
            // Only non-null fields patch the active package in place, so a response without a
            // country code keeps the old one.
            if (response.countryCode != null) active.countryCode = response.countryCode;
            if (response.trafficGroupIds != null) {
                active.trafficGroupIds = response.trafficGroupIds;
            }
            experimentCache.replace(experiments);
        }
        AbExposureReporter.getInstance().reportForStrategy(active, experiments, userId);
        // The same package is passed as both previous and updated, with versionChanged false.
        GarlelioGAManager.getInstance().trackAdStrategyUpdated(
                userId, active, active,
                System.currentTimeMillis() - requestStartMs, false);
        Logger.i(TAG, "Strategy not_modified confirmed; refreshed experiment assignment");
    }

    private boolean isCurrentIdentity(long generation, String userId) {
        synchronized (identityLock) { return isCurrentIdentityLocked(generation, userId); }
    }

    private boolean isDemoDebugFixture() {
        // The fixture applies only in DEBUG mode, and only when both the host package name and the
        // app id match the demo values.
        return configMode == AdConfigMode.DEBUG
                && context != null
                && "com.example.demoapp".equals(context.getPackageName())
                && "garlelio_test_android_com.example.demoapp".equals(appIdOrEmpty());
    }

    private boolean isCurrentIdentityLocked(long generation, String userId) {
        // All four checks must pass. For example, after the context user changes from "u1" to
        // "u2", callbacks of a ticket made for "u1" fail the last comparison even if the
        // generation still matches. A context user of "0" or blank counts as "".
        return refreshGate.isCurrent(generation, userId)
                && identityGeneration.get() == generation
                && userId.equals(lastRequestedUserId)
                && userId.equals(hasUserId(GarleLioContextManager.getInstance().getUserId())
                ? GarleLioContextManager.getInstance().getUserId() : "");
    }

    /**
     * Applies a strategy that is already current: logs value-config fallbacks, hands it to
     * analytics, binds the route state to its execution key, and tells the ad manager on the main
     * thread.
     */
    private void applyRuntimeStrategy(StrategyPackage strategy) {
        strategy.logAdValueConfigFallbacks();
        GarlelioGAManager.getInstance().setStrategy(strategy);
        AdRouteStateManager.getInstance().bindExecutionStrategy(strategy.executionKey());
        ThreadUtil.runOnMainThread(() -> AdManager.getInstance().onRequestEnvironmentChanged());
    }

    /**
     * 校验策略是否可用：sid / strategy_version / ad_config_version 必填；
     * 每个非空 mediation 须有 mid 及至少一个可用的 ad_unit，且至少存在一个 mediation。
     * 返回 null 表示可用，否则返回拒绝原因。
     */
    static String validateForServing(StrategyPackage strategy) {
        // The first failing rule wins. For example, a mediation with mid "m1" whose ad units all
        // have blank ids returns "mediation m1 has no usable ad_unit", while a package whose six
        // lists are all null or hold only null entries returns "strategy has no mediation".
        if (!nonEmpty(strategy.sid)) {
            return "missing sid";
        }
        if (!nonEmpty(strategy.strategyVersion)) {
            return "missing strategy_version";
        }
        if (!nonEmpty(strategy.adConfigVersion)) {
            return "missing ad_config_version";
        }
        boolean hasMediation = false;
        for (List<StrategyPackage.Mediation> list : Arrays.asList(
                strategy.adRewardedMediation, strategy.adInterstitialMediation,
                strategy.adBannerMediation, strategy.adAppOpenMediation,
                strategy.adMrecMediation, strategy.adNativeMediation)) {
            if (list == null) {
                continue;
            }
            for (StrategyPackage.Mediation mediation : list) {
                if (mediation == null) {
                    continue;
                }
                if (!nonEmpty(mediation.mid)) {
                    return "mediation missing mid";
                }
                boolean hasUnit = false;
                if (mediation.adUnits != null) {
                    for (StrategyPackage.AdUnit unit : mediation.adUnits) {
                        if (unit != null && nonEmpty(unit.adUnitId)) {
                            hasUnit = true;
                            break;
                        }
                    }
                }
                if (!hasUnit) {
                    return "mediation " + mediation.mid + " has no usable ad_unit";
                }
                hasMediation = true;
            }
        }
        return hasMediation ? null : "strategy has no mediation";
    }


    static boolean hasUserId(String value) {
        // "0" counts as no user, the same as null, empty or whitespace.
        return nonEmpty(value) && !"0".equals(value);
    }

    /** 上报策略接口错误：错误码 "0" 网络或 HTTP 错误 / "1" 返回内容错误 / "2" 其他错误。 */
    private void trackConfigUpdateError(Exception error) {
        String code;
        // A parse failure takes priority. A message containing "failed with code" is counted as a
        // network or HTTP error even for other exception types. Rejections raised with
        // InvalidStrategyException fall through to "2".
        if (error instanceof StrategyFetcher.StrategyParseException) {
            code = "1";
        } else if (error instanceof java.io.IOException
                || error instanceof java.net.SocketTimeoutException
                || (error.getMessage() != null && error.getMessage().contains("failed with code"))) {
            code = "0";
        } else {
            code = "2";
        }
        GarlelioGAManager.getInstance().trackAdConfigUpdateError(code,
                error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName());
    }

    private void updateServerTime(long serverTimeMs) {
        // Zero or negative times mean the response carried no server time, so the clock is left
        // alone.
        if (serverTimeMs > 0) {
            ServerTimeClock.getInstance().update(serverTimeMs);
        }
    }

    private String appIdOrEmpty() {
        return GarleLioContextManager.getInstance().appIdOrEmpty();
    }

    private StrategyPackage loadAssetsDefaultPackage() throws IOException {
        String assetName = configMode.defaultStrategyAsset();
        // In DEBUG the file name comes from the entries of the "garlelio" asset folder and can
        // differ from the mode's own default, which is then logged.
        if (configMode == AdConfigMode.DEBUG) {
            // In DEBUG the asset is chosen from the files listed under "garlelio". It may resolve to
            // the release asset.
            assetName = configMode.resolvedDefaultStrategyAsset(context.getAssets().list("garlelio"));
            if (!assetName.equals(configMode.defaultStrategyAsset())) {
                Logger.i(TAG, "Debug JSON missing; use bundled release JSON " + assetName);
            }
        }
        try (InputStream inputStream = context.getAssets().open(assetName);
             java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream()) {
            // Reads the whole asset in 4096-byte chunks before decoding it as UTF-8, so Gson sees
            // complete text.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            String json = output.toString(StandardCharsets.UTF_8.name());
            StrategyPackage parsed = gson.fromJson(json, StrategyPackage.class);
            // A null parse or a failed validation becomes an IOException, which callers treat like
            // a missing asset.
            if (parsed == null || validateForServing(parsed) != null) {
                throw new IOException("Invalid default strategy JSON: " + assetName);
            }
            return parsed;
        }
    }

    private static boolean nonEmpty(String value) {
        // Whitespace-only strings count as empty.
        return value != null && !value.trim().isEmpty();
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /** 策略校验失败时用于上报的内部异常。 */
    private static final class InvalidStrategyException extends RuntimeException {
        /**
         * Carries the rejection reason as its message, which trackConfigUpdateError reports.
         */
        InvalidStrategyException(String message) { super(message); }
    }
}
