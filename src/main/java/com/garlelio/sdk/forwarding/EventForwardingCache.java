/*
 * Persists the event-forwarding config as Gson JSON under one key, and its fetch time in
 * milliseconds under another. load turns any read or parse failure into null and passes what it
 * reads through EventForwardingConfig.normalize; save reports a failure as false instead of
 * throwing.
 */
package com.garlelio.sdk.forwarding;

import com.garlelio.sdk.infra.LocalStorage;
import com.google.gson.Gson;

/** The last fetched event-forwarding config and when it was fetched, in LocalStorage. */
final class EventForwardingCache {
    private static final String KEY_CONFIG = "garlelio_event_forwarding_config";
    private static final String KEY_FETCHED_AT = "garlelio_event_forwarding_fetched_at";

    private final LocalStorage storage;
    private final Gson gson = new Gson();

    static final class Entry {
        final EventForwardingConfig config;
        final long fetchedAtMs;

        Entry(EventForwardingConfig config, long fetchedAtMs) {
            this.config = config;
            this.fetchedAtMs = fetchedAtMs;
        }
    }

    EventForwardingCache(LocalStorage storage) {
        this.storage = storage;
    }

    /** The cached entry, or null when none is stored or it cannot be read. */
    Entry load() {
        try {
            String json = storage.getString(KEY_CONFIG, null);
            if (json == null) {
                return null;
            }
            EventForwardingConfig config = gson.fromJson(json, EventForwardingConfig.class);
            // Gson gives null for an empty string or the JSON "null", and that also yields no
            // entry; a missing fetch time reads as 0.
            return config == null ? null
                    : new Entry(EventForwardingConfig.normalize(config), storage.getLong(KEY_FETCHED_AT, 0L));
        } catch (RuntimeException e) {
            return null;
        }
    }

    boolean save(EventForwardingConfig config, long fetchedAtMs) {
        try {
            storage.putString(KEY_CONFIG, gson.toJson(config));
            storage.putLong(KEY_FETCHED_AT, fetchedAtMs);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
