/*
 * Keeps one install attribution per user and app pair in local storage, with a single-entry memory
 * copy in front of it. init must run before snapshot or update do anything, since both return
 * early while no Store is set. update writes the normalized media_source and af_campaign values to
 * memory and storage. snapshot reads them back, going to storage only when the requested pair
 * differs from the one last held. All methods that touch this state synchronize on the instance,
 * so the memory copy and its key change together.
 */
package com.garlelio.sdk.strategy;

import com.garlelio.sdk.infra.LocalStorage;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Stores the latest install attribution per user and app. */
public final class AttributionCache {
    private static final AttributionCache INSTANCE = new AttributionCache();

    /**
     * Null until init or the Store constructor sets it; while null, snapshot returns EMPTY and
     * update drops its input.
     */
    private Store store;
    /**
     * Key of the pair whose Snapshot sits in loaded; null makes the next snapshot call read
     * storage.
     */
    private String loadedKey;
    private Snapshot loaded = Snapshot.EMPTY;

    private AttributionCache() {}

    /**
     * Takes a Store directly, so a later init call on this instance returns at once.
     */
    AttributionCache(Store store) {
        this.store = store;
    }

    public static AttributionCache getInstance() {
        return INSTANCE;
    }

    public synchronized void init(LocalStorage storage) {
        if (store != null) return;
        store = new Store() {
            @Override public String get(String key) {
                return storage.getString(key, null);
            }

            @Override public void put(String key, String value) {
                storage.putString(key, value);
            }
        };
        loadedKey = null;
    }

    public synchronized Snapshot snapshot(String userId, String appId) {
        String key = key(userId, appId);
        if (key == null || store == null) return Snapshot.EMPTY;
        // On a key change the result resets to EMPTY before reading, so a missing, unparsable or
        // non-object stored value yields EMPTY.
        if (!key.equals(loadedKey)) {
            loaded = Snapshot.EMPTY;
            try {
                String text = store.get(key);
                if (text != null) loaded = Snapshot.from(JsonParser.parseString(text).getAsJsonObject());
            } catch (RuntimeException ignored) {}
            // The key is recorded even when the read failed, so a bad stored value is not re-read
            // on every call.
            loadedKey = key;
        }
        return loaded;
    }

    /** Ignores responses that carry neither media_source nor af_campaign. */
    public synchronized void update(String userId, String appId, JsonObject response) {
        if (!response.has("media_source") && !response.has("af_campaign")) return;
        String key = key(userId, appId);
        if (key == null || store == null) return;
        Snapshot next = Snapshot.from(response);
        // Memory is updated before the write, so the new values are served for this pair even if
        // the storage write throws.
        loaded = next;
        loadedKey = key;
        try {
            store.put(key, next.parameters().toString());
        } catch (RuntimeException ignored) {}
    }

    /**
     * Blank ids and appId "0" produce no key. Wrapping the ids in a JSON array quotes and escapes
     * them, so separators inside ids cannot make two pairs collide. For example, user u1 and app a
     * give garlelio_attribution_v1:["u1","a"].
     */
    private static String key(String userId, String appId) {
        if (userId == null || userId.trim().isEmpty()
                || appId == null || appId.trim().isEmpty() || "0".equals(appId)) {
            return null;
        }
        JsonArray parts = new JsonArray();
        parts.add(userId);
        parts.add(appId);
        return "garlelio_attribution_v1:" + parts;
    }

    public static final class Snapshot {
        private static final Snapshot EMPTY = new Snapshot(false, "", "");

        /**
         * True for any Snapshot built from a response or a stored object, even when both fields
         * came out empty; false only for EMPTY.
         */
        public final boolean known;
        public final String mediaSource;
        public final String afCampaign;

        private Snapshot(boolean known, String mediaSource, String afCampaign) {
            this.known = known;
            this.mediaSource = mediaSource;
            this.afCampaign = afCampaign;
        }

        private static Snapshot from(JsonObject response) {
            return new Snapshot(true, text(response.get("media_source")),
                    text(response.get("af_campaign")));
        }

        public JsonObject parameters() {
            JsonObject out = new JsonObject();
            out.addProperty("media_source", mediaSource);
            out.addProperty("af_campaign", afCampaign);
            return out;
        }

        /**
         * Returns the string unchanged when it holds a code point that is neither whitespace, a
         * space char nor 0x85, and empty otherwise. For example "  x " comes back untrimmed as "
         * x ", while a lone non-breaking space or a number gives "".
         */
        private static String text(JsonElement value) {
            if (value == null || !value.isJsonPrimitive()
                    || !value.getAsJsonPrimitive().isString()) return "";
            String text = value.getAsString();
            for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
                int code = text.codePointAt(i);
                if (!Character.isWhitespace(code) && !Character.isSpaceChar(code)
                        && code != 0x85) return text;
            }
            return "";
        }
    }

    interface Store {
        String get(String key);
        void put(String key, String value);
    }
}
