/*
 * Holds the process-wide event forwarding state. init loads a cached config or the bundled asset
 * default without using the network, then builds the cache, fetcher and dispatcher. A refresh runs
 * only after init and only once a usable user id exists. Each newly accepted user id bumps a
 * generation counter under identityLock, and every later step of the background fetch and cache
 * write rechecks that generation and user id, so results for a replaced user are dropped. A
 * successful fetch swaps the in-memory config at once and persists it afterwards, while the ad
 * hooks hand events to the dispatcher, which reads the live config through current().
 */
package com.garlelio.sdk.forwarding;

import android.content.Context;

import com.garlelio.sdk.ad.AdValue;
import com.garlelio.sdk.context.GarleLioContextManager;
import com.garlelio.sdk.device.DeviceInfo;
import com.garlelio.sdk.device.DeviceInfoCollector;
import com.garlelio.sdk.ga.GarlelioGAManager;
import com.garlelio.sdk.infra.LocalStorage;
import com.garlelio.sdk.infra.Logger;
import com.garlelio.sdk.infra.NetworkClient;
import com.garlelio.sdk.infra.ThreadUtil;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/** 事件转发运行状态聚合和 provider adapter 创建边界。 */
public final class EventForwardingManager {

    private static final String TAG = "EventForwardingManager";
    private static final String DEFAULT_CONFIG_ASSET = "garlelio/event_forwarding_default.json";
    /**
     * Eagerly created singleton; every caller shares this instance's config, cache and identity
     * state.
     */
    private static final EventForwardingManager INSTANCE = new EventForwardingManager();
    /**
     * The single thread runs fetches and cache writes one at a time, in submission order, so a
     * cache save queued by a successful fetch runs after that fetch task finishes.
     */
    private static final ExecutorService FETCH_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Set on the first init call and never cleared here, so init does its work at most once per
     * process.
     */
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Incremented each time a new user id is accepted; each fetch captures its value and later
     * compares it to detect that a newer user took over.
     */
    private final AtomicLong identityGeneration = new AtomicLong();
    /**
     * Guards lastRequestedUserId together with the generation bump, and the check-then-apply step
     * of a successful fetch.
     */
    private final Object identityLock = new Object();
    /**
     * Starts disabled, so current() returns a disabled config before init has loaded anything.
     */
    private final AtomicReference<EventForwardingConfig> current =
            new AtomicReference<>(EventForwardingConfig.disabled());

    /**
     * These fields are volatile because init writes them on the caller's thread while the fetch
     * thread and the ad hooks read them; they stay null until init assigns them.
     */
    private volatile EventForwardingCache cache;
    private volatile EventForwardingFetcher fetcher;
    private volatile EventForwardDispatcher dispatcher;
    /**
     * Basis for the TTL check; null when no cache entry was loaded, which makes the first refresh
     * fetch, and replaced on each applied fetch.
     */
    private volatile EventForwardingCache.Entry cachedEntry;
    /**
     * Read and written only under identityLock; null until the first refresh with a usable id.
     */
    private String lastRequestedUserId;

    private EventForwardingManager() {
    }

    public static EventForwardingManager getInstance() {
        return INSTANCE;
    }

    /** SDK 初始化阶段调用；只加载已有缓存或 assets 默认配置，不触发网络请求。 */
    public void init(Context context) {
        // initialized turns true before cache, fetcher and dispatcher are assigned, which is why
        // the fetch task and the hooks null-check those fields.
        if (!initialized.compareAndSet(false, true)) {
            return;
        }
        EventForwardingCache loadedCache = new EventForwardingCache(LocalStorage.getInstance());
        // A loaded entry is used whatever its age; freshness only matters later, when
        // startInitialRefresh decides whether to fetch.
        EventForwardingCache.Entry entry = loadedCache.load();
        if (entry != null) {
            cachedEntry = entry;
            current.set(entry.config);
            Logger.i(TAG, "Use cached event forwarding config, version=" + safeVersion(entry.config));
        } else {
            // If the asset cannot be read or parsed, loadAssetsDefault returns a disabled config
            // instead of throwing.
            EventForwardingConfig defaultConfig =
                    loadAssetsDefault(context.getApplicationContext());
            current.set(defaultConfig);
            Logger.i(TAG, "No event forwarding cache; use assets default, version="
                    + safeVersion(defaultConfig));
        }
        cache = loadedCache;
        fetcher = new EventForwardingFetcher("/v1/event-forwarding-config",
                NetworkClient.getInstance());
        // Built last; onAdShow and onRevenuePaid ignore events until this assignment.
        dispatcher = createDispatcher(context.getApplicationContext());
    }

    /** 首次刷新，受本地 TTL 约束。 */
    public void startInitialRefresh() {
        // Passing false lets a cached entry still within its TTL skip the network.
        startRefresh(false);
    }

    /** 用户 ID 变化时强制拉取，不受本地 TTL 约束。 */
    public void refreshForUser() {
        // The TTL is bypassed, but the same-user check in startRefresh still applies, so a second
        // call with an unchanged user id does not fetch again.
        startRefresh(true);
    }

    private void startRefresh(boolean forceFetch) {
        if (!initialized.get()) {
            return;
        }
        GarleLioContextManager contextManager = GarleLioContextManager.getInstance();
        // normalizeUserId maps null, blank and "0" to null, so no request goes out for an
        // anonymous or placeholder id.
        String userId = normalizeUserId(contextManager.getUserId());
        if (userId == null) {
            Logger.i(TAG, "Event forwarding refresh waits for user_id");
            return;
        }

        final long generation;
        // Dedupes and versions in one locked step. Example: refreshing for "a" sets generation 1;
        // a later refresh for "b" sets generation 2, so the still-running fetch for "a" fails its
        // identity check and drops its result. The bump happens before the TTL check, so even a
        // skipped fetch records the id and invalidates older fetches.
        synchronized (identityLock) {
            if (userId.equals(lastRequestedUserId)) {
                return;
            }
            lastRequestedUserId = userId;
            generation = identityGeneration.incrementAndGet();
        }

        // The TTL is judged on whatever cachedEntry holds: the entry loaded from disk or the last
        // applied fetch.
        if (!forceFetch && isFresh(cachedEntry, System.currentTimeMillis())) {
            Logger.i(TAG, "Event forwarding cache is within TTL; skip fetch");
            return;
        }

        // These context values are captured on the calling thread; only the user id is rechecked
        // later.
        String anonymousId = contextManager.getAnonymousId();
        String appId = contextManager.appIdOrEmpty();
        String projectId = contextManager.getProjectId();
        FETCH_EXECUTOR.execute(() -> ThreadUtil.runSafely(
                "event-forwarding-fetch", () -> {
                    // First staleness check, made before the device info collection.
                    if (!isCurrentIdentity(generation, userId)) {
                        return;
                    }
                    DeviceInfo deviceInfo = DeviceInfoCollector.getInstance().collectSync();
                    EventForwardingFetcher currentFetcher = fetcher;
                    if (currentFetcher == null) {
                        return;
                    }
                    // The supplier lets the fetcher ask at any point whether this request still
                    // belongs to the current identity.
                    currentFetcher.fetch(deviceInfo, userId, anonymousId,
                            GarlelioGAManager.getInstance().getCachedDeviceId(), appId, projectId,
                            () -> isCurrentIdentity(generation, userId),
                            new EventForwardingFetcher.Callback() {
                                @Override
                                public void onSuccess(EventForwardingConfig config,
                                        long fetchedAtMs) {
                                    EventForwardingConfig normalized =
                                            EventForwardingConfig.normalize(config);
                                    // The identity check and the apply share the lock, so a user
                                    // switch cannot slip in between checking and setting the
                                    // config.
                                    synchronized (identityLock) {
                                        if (!isCurrentIdentityLocked(generation, userId)) {
                                            return;
                                        }
                                        EventForwardingCache currentCache = cache;
                                        if (currentCache == null) {
                                            return;
                                        }
                                        // The callback's fetchedAtMs becomes the base for later
                                        // TTL checks.
                                        cachedEntry = new EventForwardingCache.Entry(normalized,
                                                fetchedAtMs);
                                        current.set(normalized);
                                        // The in-memory config is applied first and persisted
                                        // afterwards on the fetch thread; the write rechecks
                                        // identity so a config for a replaced user is not saved,
                                        // and a failed save only logs and leaves the applied
                                        // config in place.
                                        FETCH_EXECUTOR.execute(() -> ThreadUtil.runSafely(
                                                "event-forwarding-cache", () -> {
                                                    if (!isCurrentIdentity(generation, userId)) {
                                                        return;
                                                    }
                                                    if (!currentCache.save(normalized,
                                                            fetchedAtMs)) {
                                                        Logger.w(TAG, "Failed to cache active event "
                                                                + "forwarding config");
                                                    }
                                                }));
                                    }
                                    // Logged outside the lock; the early returns inside the lock
                                    // skip this log.
                                    Logger.i(TAG, "Applied event forwarding config immediately, "
                                            + "version=" + safeVersion(normalized));
                                }

                                @Override
                                public void onFailure(Exception e) {
                                    // On failure, current and cachedEntry stay as they were, so
                                    // the last applied or loaded config keeps serving.
                                    if (!isCurrentIdentity(generation, userId)) {
                                        return;
                                    }
                                    Logger.w(TAG, "Event forwarding fetch failed; keep "
                                            + "last-known-good", e);
                                }
                            });
                }));
    }

    private boolean isCurrentIdentity(long generation, String userId) {
        synchronized (identityLock) {
            return isCurrentIdentityLocked(generation, userId);
        }
    }

    /**
     * Caller must hold identityLock. Three conditions must all hold: the generation is unchanged,
     * the user id is still the last requested one, and the context manager's current normalized id
     * still matches, which also catches a user change that has not yet triggered a refresh.
     */
    private boolean isCurrentIdentityLocked(long generation, String userId) {
        return identityGeneration.get() == generation
                && userId.equals(lastRequestedUserId)
                && userId.equals(normalizeUserId(GarleLioContextManager.getInstance().getUserId()));
    }

    /** 广告展示钩子；provider 标准化和调用都交给 dispatcher。 */
    public void onAdShow(String showId, AdValue adValue) {
        // Hooks are no-ops until init has created the dispatcher.
        EventForwardDispatcher currentDispatcher = dispatcher;
        if (currentDispatcher != null) {
            currentDispatcher.onAdShow(ForwardingEventContext.from(showId, adValue));
        }
    }

    public void onRevenuePaid(String showId, AdValue adValue) {
        EventForwardDispatcher currentDispatcher = dispatcher;
        if (currentDispatcher != null) {
            currentDispatcher.onRevenuePaid(ForwardingEventContext.from(showId, adValue));
        }
    }

    /**
     * Handed to the dispatcher as a method reference, so each dispatch reads the latest applied
     * config instead of a snapshot.
     */
    EventForwardingConfig current() {
        return current.get();
    }

    /**
     * Examples: " 42 " gives "42", while " 0 ", "" and null give null.
     */
    static String normalizeUserId(String userId) {
        if (userId == null) {
            return null;
        }
        String trimmed = userId.trim();
        return trimmed.isEmpty() || "0".equals(trimmed) ? null : trimmed;
    }

    /**
     * Not fresh when the entry or its config is missing, or when the fetch time or TTL is zero or
     * negative.
     */
    static boolean isFresh(EventForwardingCache.Entry entry, long nowMs) {
        if (entry == null || entry.config == null || entry.fetchedAtMs <= 0
                || entry.config.ttlSec <= 0) {
            return false;
        }
        // Seconds become milliseconds, clamped to Long.MAX_VALUE when the product would exceed it.
        long ttlMs = entry.config.ttlSec > Long.MAX_VALUE / 1000
                ? Long.MAX_VALUE : entry.config.ttlSec * 1000;
        // A clock that now reads earlier than fetchedAtMs counts as age 0, so the entry stays
        // fresh. Example: ttlSec 3600, fetched at 1000000; at 4500000 the age of 3500000 is below
        // 3600000, so it is fresh, and at 4700000 it is not.
        return (nowMs >= entry.fetchedAtMs ? nowMs - entry.fetchedAtMs : 0) < ttlMs;
    }

    /**
     * Lets addAdapterSafely catch a failure while constructing each adapter separately.
     */
    private interface AdapterFactory {
        ForwardingProviderAdapter create();
    }

    /**
     * Three adapters are attempted; any that fail to construct are left out and the rest still
     * forward. Each dispatch execution is reported to GarlelioGAManager with its target, event,
     * status, config version and ad fields.
     */
    private EventForwardDispatcher createDispatcher(Context context) {
        List<ForwardingProviderAdapter> adapters = new ArrayList<>();
        addAdapterSafely(adapters, () -> new SdkApiForwardingAdapter("appsflyer"));
        addAdapterSafely(adapters, () -> new SdkApiForwardingAdapter("firebase"));
        addAdapterSafely(adapters, () -> new FacebookForwardingAdapter(context));
        return new EventForwardDispatcher(this::current, new StandardForwardingPayloadResolver(),
                adapters, EventForwardDispatcher.newSerialExecutor(), execution ->
                        GarlelioGAManager.getInstance().trackAdRevenueForwardFired(execution.target,
                                execution.eventId, execution.eventName, execution.forwardApi,
                                execution.status, execution.configVersion,
                                execution.context.showId, execution.context.revenue,
                                execution.context.adType, execution.fieldCount));
    }

    private void addAdapterSafely(List<ForwardingProviderAdapter> adapters,
            AdapterFactory factory) {
        try {
            adapters.add(factory.create());
        } catch (Throwable throwable) {
            Logger.e(TAG, "Failed to create event forwarding provider adapter", throwable);
        }
    }

    private EventForwardingConfig loadAssetsDefault(Context context) {
        // Reads the whole asset in 4 KB chunks, decodes it as UTF-8 and parses it with Gson; any
        // failure, including a missing asset or bad JSON, returns a disabled config.
        try (InputStream input = context.getAssets().open(DEFAULT_CONFIG_ASSET);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            String json = output.toString(StandardCharsets.UTF_8.name());
            EventForwardingResponse response = new Gson().fromJson(json,
                    EventForwardingResponse.class);
            if (response == null || response.eventForwarding == null) {
                // Thrown so a response without an eventForwarding section takes the same catch
                // path as a read or parse error.
                throw new IOException("Invalid default config: " + DEFAULT_CONFIG_ASSET);
            }
            return EventForwardingConfig.normalize(response.eventForwarding);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to load assets event forwarding default", e);
            return EventForwardingConfig.disabled();
        }
    }

    private static String safeVersion(EventForwardingConfig config) {
        // Null versions are logged as an empty string.
        return config.configVersion != null ? config.configVersion : "";
    }
}
