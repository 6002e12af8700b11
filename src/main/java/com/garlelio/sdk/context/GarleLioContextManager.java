/*
 * Holds per-process identity context for the SDK in one eagerly created instance: a session UUID
 * made once per process, an anonymous ID kept across launches, an optional user ID, a validated
 * registration timestamp, and the app and project config. init wires LocalStorage and
 * AttributionCache, then reconciles values set before init with stored ones: a value already in
 * memory wins and is written to storage, otherwise the stored value is loaded. Setters write
 * through to storage only once init has set it. The registration timestamp has its own lock,
 * separate from the instance monitor used by init, setUserId and getAdSessionId.
 */
package com.garlelio.sdk.context;

import android.content.Context;

import com.garlelio.sdk.GarleLioConfig;
import com.garlelio.sdk.ad.AdValueTracker;
import com.garlelio.sdk.infra.LocalStorage;
import com.garlelio.sdk.infra.Logger;
import com.garlelio.sdk.strategy.AttributionCache;

import java.util.UUID;

/**
 * GarleLio 上下文管理器
 * <p>
 * 负责管理以下上下文信息：
 * <ul>
 *   <li>ad_session_id —— 进程内 UUID，每次冷启动生成一次并缓存</li>
 *   <li>anonymous_id —— 跨会话匿名用户标识，存 LocalStorage 持久化</li>
 *   <li>user_id —— 登录用户标识，App 主动注入后持久化</li>
 *   <li>user_register_ts —— 用户注册时上报的业务时间戳，毫秒整数；存储已通过校验的值，后续读取不复核</li>
 *   <li>app_id / project_id —— 来自 {@link GarleLioConfig}</li>
 * </ul>
 * <p>
 * 额外承载 {@link AttributionCache} 的 init。
 */
public final class GarleLioContextManager {

    private static final String TAG = "GarleLioContextManager";
    private static final GarleLioContextManager INSTANCE = new GarleLioContextManager();

    /**
     * Storage keys shared with earlier launches; renaming one makes the value stored under the old
     * key unreachable.
     */
    private static final String KEY_USER_ID = "garlelio_user_id";
    private static final String KEY_ANONYMOUS_ID = "garlelio_anonymous_id";
    private static final String KEY_USER_REGISTER_TIMESTAMP = "garlelio_user_register_ts";

    /**
     * Volatile because the getters read these fields without locking, while init and setConfig
     * write them.
     */
    private volatile Context applicationContext;
    private volatile GarleLioConfig config;

    /** 会话 ID，进程内缓存 */
    private volatile String adSessionId;

    /** 匿名用户 ID，持久化存储 */
    private volatile String anonymousId;

    /** 登录用户 ID，App 主动注入 */
    private volatile String userId;
    /** 用户注册时上报的业务时间戳（毫秒整数）。内存中存储已通过校验的值，后续读取不复核。 */
    private Long userRegisterTimestamp;
    /**
     * Guards only the timestamp, so its reads and writes do not wait on the instance monitor; init
     * takes this lock while already holding the monitor.
     */
    private final Object userRegisterTimestampLock = new Object();

    /**
     * Null until init; until then setters keep values in memory only, and init persists them
     * later.
     */
    private LocalStorage storage;
    /**
     * Only touched inside synchronized init, so every init call after the first returns at once.
     */
    private boolean initialized;

    private GarleLioContextManager() {
    }

    public static GarleLioContextManager getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化上下文管理器
     * <p>
     * 从持久化存储加载 anonymous_id 和 userId，生成 ad_session_id。
     *
     * @param context Android Context（内部取 ApplicationContext）
     */
    public synchronized void init(Context context) {
        if (initialized) {
            return;
        }

        this.applicationContext = context.getApplicationContext();
        // Storage must be initialized before any key is read below, and AttributionCache is handed
        // the same storage instance.
        LocalStorage.getInstance().init(context);
        storage = LocalStorage.getInstance();
        AttributionCache.getInstance().init(storage);

        // 加载匿名 ID
        anonymousId = loadOrCreateAnonymousId();

        // 用户 ID：setUserId 可能在 init 之前已写入内存，此时需落盘以便下次冷启动延续；
        // 若无内存值则从持久化存储恢复。
        String preloadUserId = userId;
        // An empty pre-init ID counts as unset, so the stored ID replaces it; for example,
        // setUserId("") before init leaves the stored ID in effect after init.
        if (preloadUserId != null && !preloadUserId.isEmpty()) {
            storage.putString(KEY_USER_ID, preloadUserId);
        } else {
            userId = storage.getString(KEY_USER_ID, null);
        }

        synchronized (userRegisterTimestampLock) {
            Long preloadUserRegisterTimestamp = userRegisterTimestamp;
            // A pre-init value already passed the setter's check, so it is written without
            // revalidation; otherwise the loader validates the stored value.
            if (preloadUserRegisterTimestamp != null) {
                storage.putLong(KEY_USER_REGISTER_TIMESTAMP, preloadUserRegisterTimestamp);
            } else {
                userRegisterTimestamp = loadUserRegisterTimestamp();
            }
        }

        // 生成会话 ID
        getAdSessionId();
        initialized = true;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * 生成会话 ID（UUID v4）
     * <p>
     * 每次进程冷启动生成一次，供 {@link #getAdSessionId()} 首次读取时缓存 UUID。
     */
    private String generateSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * 加载或创建匿名 ID
     * <p>
     * 优先从持久化存储读取，不存在时生成 UUID 并落盘。
     */
    private String loadOrCreateAnonymousId() {
        // Without storage a fresh ID is generated on every call and never saved.
        String id = storage != null ? storage.getString(KEY_ANONYMOUS_ID, null) : null;
        if (id == null) {
            // Dashes removed, giving 32 hex characters, unlike the session ID, which keeps its
            // 36-character form.
            id = UUID.randomUUID().toString().replace("-", "");
            if (storage != null) {
                storage.putString(KEY_ANONYMOUS_ID, id);
            }
            Logger.d(TAG, "Generated anonymous_id: " + id);
        }
        return id;
    }

    // ==================== ApplicationConfig ====================

    public void setConfig(GarleLioConfig config) {
        this.config = config;
    }

    public GarleLioConfig getConfig() {
        return config;
    }

    /**
     * 获取 appId，未初始化时返回 null。
     */
    public String getAppId() {
        return config != null ? config.appId : null;
    }

    /**
     * 获取 appId，未初始化时返回空串。
     */
    public String appIdOrEmpty() {
        // Falls back to an empty string only when no config was set; a config's own appId is
        // returned as it is.
        return config != null ? config.appId : "";
    }

    /**
     * 获取 projectId，未初始化时返回 null。
     */
    public String getProjectId() {
        return config != null ? config.projectId : null;
    }

    // ==================== 上下文 ====================

    /** 获取匿名用户 ID */
    public String getAnonymousId() {
        return anonymousId;
    }

    /**
     * 获取广告会话 ID
     * <p>
     * 每次进程冷启动生成一次 UUID，进程内不再重新生成。
     */
    public synchronized String getAdSessionId() {
        // Lazy creation under the monitor, so concurrent first callers cannot end up with two
        // different IDs.
        if (adSessionId == null) {
            adSessionId = generateSessionId();
        }
        return adSessionId;
    }

    /**
     * 获取业务用户 ID（主 App 登录用户，可能为 null）
     */
    public String getUserId() {
        return userId;
    }

    /**
     * 设置业务用户 ID（App 登录成功后调用）
     *
     * @param userId 用户 ID，传 null 或空串清除
     */
    public synchronized void setUserId(String userId) {
        this.userId = userId;
        // The tracker gets the raw value, including null or empty, before anything is persisted.
        AdValueTracker.getInstance().identityChanged(userId);
        if (storage != null) {
            // Null or empty removes the stored key, while memory keeps the value exactly as
            // passed.
            if (userId != null && !userId.isEmpty()) {
                storage.putString(KEY_USER_ID, userId);
            } else {
                storage.remove(KEY_USER_ID);
            }
        }
    }

    /**
     * 设置用户注册时上报的业务时间戳（毫秒整数）。
     * <p>
     * <b>无效值静默忽略</b>：{@code timestampMs <= 0}、{@code timestampMs > 客户端当前时间} 时
     * 不写入内存或持久化，仅 Logcat 告警，已有值保持不变。
     * 新值通过校验后才更新内存值和持久化值。
     *
     * @param timestampMs 业务时间戳，单位毫秒
     */
    public void setUserRegisterTimestamp(long timestampMs) {
        // Checked against the device clock; with now = 1_700_000_000_000, a value of
        // 1_700_000_000_001 is rejected, as are 0 and any negative value.
        long nowMs = System.currentTimeMillis();
        if (!isValidUserRegisterTimestamp(timestampMs, nowMs)) {
            Logger.w(TAG, "setUserRegisterTimestamp ignored: timestampMs=" + timestampMs
                    + ", clientNowMs=" + nowMs);
            return;
        }
        synchronized (userRegisterTimestampLock) {
            // Before init only memory is updated; init then writes the value through its pre-init
            // branch.
            if (storage != null) {
                storage.putLong(KEY_USER_REGISTER_TIMESTAMP, timestampMs);
            }
            userRegisterTimestamp = timestampMs;
        }
    }

    /**
     * 获取已存储的用户注册时间戳（毫秒整数），未设置或持久化值无效时为 null。
     */
    public Long getUserRegisterTimestamp() {
        synchronized (userRegisterTimestampLock) {
            return userRegisterTimestamp;
        }
    }

    /**
     * 读取持久化的注册时间戳；无效值或类型错误时清除持久化值并返回 null。
     */
    private Long loadUserRegisterTimestamp() {
        // An absent key returns null without touching storage.
        if (storage == null || !storage.contains(KEY_USER_REGISTER_TIMESTAMP)) {
            return null;
        }
        try {
            // A value stored under this key with another type surfaces as ClassCastException,
            // which is caught below.
            long value = storage.getLong(KEY_USER_REGISTER_TIMESTAMP, 0);
            long nowMs = System.currentTimeMillis();
            if (isValidUserRegisterTimestamp(value, nowMs)) {
                return value;
            }
            Logger.w(TAG, "Ignore invalid persisted user register timestamp: timestampMs="
                    + value + ", clientNowMs=" + nowMs);
        } catch (ClassCastException e) {
            Logger.w(TAG, "Ignore user register timestamp with invalid persisted type", e);
        }
        // Reached for an out-of-range or wrongly typed value; removing it stops later launches
        // from reading it again.
        storage.remove(KEY_USER_REGISTER_TIMESTAMP);
        return null;
    }

    static boolean isValidUserRegisterTimestamp(long timestampMs, long nowMs) {
        // Bounds run from 1 up to and including now, so timestampMs == nowMs passes and 0 fails;
        // both the setter and the loader use this check.
        return timestampMs > 0 && timestampMs <= nowMs;
    }
}
