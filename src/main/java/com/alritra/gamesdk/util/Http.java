package com.alritra.gamesdk.util;

import com.alritra.gamesdk.api.SDKWrapper;

import java.util.HashMap;

/** Parameters every SDK request carries. */
public final class Http {
    private Http() {
    }

    /**
     * Adds the app's ids to params (a new map when null) and returns it; values the caller set
     * are kept, null ones dropped (a request carries no null).
     */
    public static HashMap<String, String> addCommonParames(HashMap<String, String> params) {
        HashMap<String, String> map = params == null ? new HashMap<>() : params;
        SDKWrapper wrapper = SDKWrapper.getInstance();
        map.putIfAbsent("appId", wrapper.getAppId());
        map.putIfAbsent("clientId", wrapper.getClientId());
        map.putIfAbsent("gameId", wrapper.getGameId());
        map.putIfAbsent("packageName", wrapper.getPackageName());
        map.values().removeIf(value -> value == null);
        return map;
    }
}
