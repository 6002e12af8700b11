/*
 * Process-wide singleton whose typed getters and setters all go through the one prefs field; until
 * init sets that field, each call takes its no-op path and contains answers false. Writes go
 * through apply, so they return before the disk write finishes, and each put or remove is its own
 * separate edit.
 */
package com.garlelio.sdk.infra;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key/value store: one private SharedPreferences file. Reads before init give the
 * defaults and writes before init are dropped.
 */
public final class LocalStorage {
    private static final String FILE = "garlelio_sdk";
    private static final LocalStorage INSTANCE = new LocalStorage();
    /**
     * volatile so that a thread which did not run init still sees the assigned prefs without
     * taking the lock.
     */
    private volatile SharedPreferences prefs;

    private LocalStorage() {
    }

    public static LocalStorage getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context) {
        // Only the first call binds the file; later calls change nothing, whatever Context they
        // pass.
        if (prefs == null) {
            // The application context keeps no Activity alive through the preferences.
            prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
        }
    }

    public String getString(String key, String def) {
        return prefs == null ? def : prefs.getString(key, def);
    }

    public void putString(String key, String value) {
        if (prefs != null) prefs.edit().putString(key, value).apply();
    }

    public long getLong(String key, long def) {
        return prefs == null ? def : prefs.getLong(key, def);
    }

    public void putLong(String key, long value) {
        if (prefs != null) prefs.edit().putLong(key, value).apply();
    }

    public int getInt(String key, int def) {
        return prefs == null ? def : prefs.getInt(key, def);
    }

    public void putInt(String key, int value) {
        if (prefs != null) prefs.edit().putInt(key, value).apply();
    }

    public boolean getBoolean(String key, boolean def) {
        return prefs == null ? def : prefs.getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        if (prefs != null) prefs.edit().putBoolean(key, value).apply();
    }

    public boolean contains(String key) {
        return prefs != null && prefs.contains(key);
    }

    public void remove(String key) {
        if (prefs != null) prefs.edit().remove(key).apply();
    }
}
