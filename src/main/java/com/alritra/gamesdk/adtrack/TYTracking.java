package com.alritra.gamesdk.adtrack;

import com.alritra.gamesdk.util.SDKLog;

import java.util.HashMap;
import java.util.Map;

/**
 * The ad-tracking segments: ids the attribution SDKs publish (AppsFlyer's and Firebase's ids,
 * the Google id...), by name, the latest value winning; and the provider that tells whether
 * those ids are known yet.
 */
public class TYTracking {
    private static final TYTracking sIns = new TYTracking();
    private final Map<String, String> segments = new HashMap<>();
    private TYThirdPramProvider thirdPramProvider;

    public static TYTracking getInstance() {
        return sIns;
    }

    public synchronized void addSegment(String key, String value) {
        segments.put(key, value);
        SDKLog.d("TYTracking segment " + key + "=" + value);
    }

    public synchronized void setThirdTrackPram(TYThirdPramProvider provider) {
        thirdPramProvider = provider;
    }
}
