package com.alritra.gamecenter.android.thirdSDK.manager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Channel adapters of one kind by key, in the order they registered; a key's later one wins. */
public class SDKs<T> {
    private final Map<String, T> sdks = new LinkedHashMap<>();

    public synchronized void regist(String key, T sdk) {
        sdks.put(key, sdk);
    }

    /** The adapter registered under key; null when there is none. */
    public synchronized T getSDK(String key) {
        return sdks.get(key);
    }

    public synchronized List<T> all() {
        return new ArrayList<>(sdks.values());
    }
}
