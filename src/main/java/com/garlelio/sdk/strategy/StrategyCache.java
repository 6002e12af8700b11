/*
 * Persists the last fetched strategy package in key-value storage and keeps it in memory after the
 * first load or save. prepareForSdkVersion and prepareForMode wipe the cached strategy when the
 * stored SDK version or config mode no longer matches, so they belong before load. load rebuilds
 * the package from its stored JSON, timestamp and execution identity, and save writes those pieces
 * back from a copy. clear removes the strategy keys but keeps the stored SDK version and mode,
 * which the prepare methods manage.
 */
package com.garlelio.sdk.strategy;

import com.garlelio.sdk.infra.LocalStorage;
import com.garlelio.sdk.infra.Logger;
import com.garlelio.sdk.strategy.model.StrategyPackage;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class StrategyCache {
    private static final String KEY_STRATEGY_JSON = "garlelio_strategy_json";
    private static final String KEY_STRATEGY_VERSION = "garlelio_strategy_version";
    private static final String KEY_STRATEGY_FETCHED_AT = "garlelio_strategy_fetched_at";
    private static final String KEY_SDK_VERSION = "garlelio_strategy_sdk_version";
    private static final String KEY_CONFIG_MODE = "garlelio_strategy_config_mode";
    private static final String KEY_EXECUTION_IDENTITY = "garlelio_strategy_execution_identity";
    private static final String TAG = "StrategyCache";

    /**
     * Indirection over LocalStorage; the package-private constructor accepts any Store and turns
     * off save-failure logging.
     */
    private final Store storage;
    private StrategyPackage memoryCache;
    private final boolean logStorage;
    private final Gson gson;

    public StrategyCache(LocalStorage storage) {
        this(new Store() {
            @Override
            public String getString(String key, String defaultValue) {
                return storage.getString(key, defaultValue);
            }

            @Override
            public long getLong(String key, long defaultValue) {
                return storage.getLong(key, defaultValue);
            }

            @Override
            public void putString(String key, String value) {
                storage.putString(key, value);
            }

            @Override
            public void putLong(String key, long value) {
                storage.putLong(key, value);
            }

            @Override
            public void remove(String key) {
                storage.remove(key);
            }
        }, true);
    }

    StrategyCache(Store storage) {
        this(storage, false);
    }

    private StrategyCache(Store storage, boolean logStorage) {
        this.storage = storage;
        this.gson = new Gson();
        this.logStorage = logStorage;
    }

    /** Clears the cached strategy when the stored SDK version differs from the current one. */
    public boolean prepareForSdkVersion() {
        return prepareForSdkVersion("1.4.2");
    }

    boolean prepareForSdkVersion(String currentSdkVersion) {
        String storedVersion = storage.getString(KEY_SDK_VERSION, null);
        // A null stored version, as on first run, never equals the current one, so the cache is
        // cleared and the version recorded.
        if (currentSdkVersion.equals(storedVersion)) return false;
        clear();
        storage.putString(KEY_SDK_VERSION, currentSdkVersion);
        Logger.i(TAG, "SDK version changed: " + storedVersion + " -> "
                + currentSdkVersion + ", cleared strategy cache before loading");
        return true;
    }

    /** Clears the cache when the config mode changed, and always in debug mode. */
    public void prepareForMode(AdConfigMode mode) {
        // A missing mode defaults to release, so a first release run keeps any cache, while debug
        // clears on every call.
        String storedMode = storage.getString(KEY_CONFIG_MODE, AdConfigMode.RELEASE.wireValue());
        if (mode == AdConfigMode.DEBUG || !mode.wireValue().equals(storedMode)) {
            Logger.i(TAG, "Ad config mode changed: " + storedMode + " -> " + mode.wireValue()
                    + ", clear strategy cache");
            clear();
        }
        storage.putString(KEY_CONFIG_MODE, mode.wireValue());
    }

    public StrategyPackage load() {
        // Once set, the memory copy is returned without rereading storage, so later storage
        // changes are not seen until clear.
        if (memoryCache != null) return memoryCache;
        String json = storage.getString(KEY_STRATEGY_JSON, null);
        if (json == null) return null;
        try {
            StrategyPackage parsed = gson.fromJson(json, StrategyPackage.class);
            // Stored JSON without sid, or a literal null, counts as no cache.
            if (parsed == null || parsed.sid == null) return null;
            // Experiments are never kept in the cache; a stored copy that still has them is
            // rewritten without them.
            if (parsed.experiments != null) {
                parsed.experiments = null;
                storage.putString(KEY_STRATEGY_JSON, gson.toJson(parsed));
            }
            // The stored identity is applied only when its fingerprint equals the one recomputed
            // from the parsed package; a mismatch, a missing field or bad JSON leaves
            // executionIdentity as parsed.
            try {
                String rawIdentity = storage.getString(KEY_EXECUTION_IDENTITY, null);
                if (rawIdentity != null) {
                    JsonObject identity = JsonParser.parseString(rawIdentity).getAsJsonObject();
                    String fingerprint = parsed.executionFingerprint();
                    if (fingerprint.equals(identity.get("fingerprint").getAsString()))
                        parsed.executionIdentity = identity.get("identity").getAsString();
                }
            } catch (RuntimeException ignored) {}
            // fetchedAt comes from its own long key, 0 when absent, and overrides whatever the
            // JSON carried.
            parsed.fetchedAt = storage.getLong(KEY_STRATEGY_FETCHED_AT, 0);
            memoryCache = parsed;
            Logger.d(TAG, "Strategy cache hit: version=" + parsed.strategyVersion);
            return parsed;
        } catch (Exception e) {
            Logger.w(TAG, "Failed to load cached strategy", e);
        }
        return null;
    }

    public boolean save(StrategyPackage strategyPackage) {
        try {
            // The JSON round trip builds a separate object, so clearing experiments and setting
            // fields here leaves the caller's package untouched.
            StrategyPackage copy = gson.fromJson(gson.toJson(strategyPackage), StrategyPackage.class);
            copy.experiments = null;
            copy.executionIdentity = strategyPackage.executionKey();
            copy.fetchedAt = System.currentTimeMillis();
            String json = gson.toJson(copy);
            storage.putString(KEY_STRATEGY_JSON, json);
            JsonObject identity = new JsonObject();
            identity.addProperty("fingerprint", copy.executionFingerprint());
            identity.addProperty("identity", copy.executionKey());
            // Fingerprint and identity are stored together so load can drop the identity when the
            // package no longer matches it.
            storage.putString(KEY_EXECUTION_IDENTITY, identity.toString());
            storage.putString(KEY_STRATEGY_VERSION, copy.strategyVersion);
            storage.putLong(KEY_STRATEGY_FETCHED_AT, copy.fetchedAt);
            memoryCache = copy;
            Logger.d(TAG, "Strategy saved: version=" + copy.strategyVersion);
            return true;
        } catch (Exception e) {
            // Any exception, including from a null package, returns false; memoryCache is replaced
            // only after every write has succeeded.
            if (logStorage) Logger.w(TAG, "Failed to save strategy", e);
        }
        return false;
    }

    public String getCachedVersion() {
        // The in-memory package takes precedence over the separately stored version string.
        if (memoryCache != null) return memoryCache.strategyVersion;
        return storage.getString(KEY_STRATEGY_VERSION, null);
    }

    public void clear() {
        memoryCache = null;
        storage.remove(KEY_STRATEGY_JSON);
        storage.remove(KEY_EXECUTION_IDENTITY);
        storage.remove(KEY_STRATEGY_VERSION);
        storage.remove(KEY_STRATEGY_FETCHED_AT);
    }

    interface Store {
        String getString(String key, String defaultValue);
        long getLong(String key, long defaultValue);
        void putString(String key, String value);
        void putLong(String key, long value);
        void remove(String key);
    }
}
