/*
 * Process-wide registry of push channels, reached through getInstance. Entries are keyed by class
 * name, so registering a second instance of one class replaces the first yet keeps its original
 * position. getAllSDK returns a copy taken under the same lock as regist.
 */
package com.alritra.pushbase.third.manager;

import com.alritra.pushbase.third.PushSDK;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The push channels that registered themselves, one a class, in registration order. */
public class PushSDKRegister {
    private static final PushSDKRegister sIns = new PushSDKRegister();
    private final Map<String, PushSDK> sdks = new LinkedHashMap<>();

    public static PushSDKRegister getInstance() {
        return sIns;
    }

    public synchronized void regist(PushSDK sdk) {
        sdks.put(sdk.getClass().getName(), sdk);
    }

    public synchronized List<PushSDK> getAllSDK() {
        return new ArrayList<>(sdks.values());
    }
}
