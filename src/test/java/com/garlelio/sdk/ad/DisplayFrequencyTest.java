/*
 * Exercises DisplayFrequencyController with a fake clock whose wall and monotonic time are both
 * mNow, moved by hand, and a map-backed store, so caps are checked without real time passing.
 * show() opens a session from a strategy snapshot, marks it displayed, advances the clock by the
 * given seconds and then closes it. hits() lists the caps that block a type at the current time,
 * each with a reason.
 */
package com.garlelio.sdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garlelio.sdk.strategy.model.StrategyPackage;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** display_v2 caps from the strategy: per hour, seconds after a close, and after a rewarded ad. */
@RunWith(RobolectricTestRunner.class)
public class DisplayFrequencyTest {
    private long mNow = 1_700_000_000_000L;
    private final Map<String, String> mStore = new HashMap<>();
    private final DisplayFrequencyController mCaps = new DisplayFrequencyController(
            new DisplayFrequencyController.Clock() {
                public long wallMillis() { return mNow; }
                public long monotonicMillis() { return mNow; }
            },
            new DisplayFrequencyController.Store() {
                public String read(String key) { return mStore.get(key); }
                public void write(String key, String json) { mStore.put(key, json); }
            },
            () -> new String[]{"p", "user", "u1"});

    /**
     * The strategy caps interstitials at 2 per hour and 30 s after a close, and gives reward an
     * interval of 0; the argument sets display_v2.enable.
     */
    private static StrategyPackage strategy(boolean v2) {
        return new Gson().fromJson("{\"global\":{\"display_v2\":{\"enable\":" + v2 + "}},\"ad_type_config\":{"
                + "\"interstitial\":{\"display_limit_hourly\":2,\"display_interval_seconds\":30},"
                + "\"reward\":{\"display_interval_seconds\":0}}}", StrategyPackage.class);
    }

    private List<DisplayFrequencyController.Hit> hits(StrategyPackage strategy, String type) {
        return mCaps.evaluateType(mCaps.snapshot(strategy), type);
    }

    private void show(StrategyPackage strategy, String type, long seconds) {
        DisplayFrequencyController.ShowSession session = mCaps.session(mCaps.snapshot(strategy), type, "m", "u");
        mCaps.displayed(session);
        mNow += seconds * 1000;
        mCaps.closed(session);
    }

    @Test
    public void intervalHourlyAndCrossTypeCapsHold() {
        StrategyPackage s = strategy(true);
        // Trace: after a close at +5 s the interval blocks. 31 s later, past the 30 s interval,
        // nothing blocks. After a second show and another 31 s, the interval is over but the
        // hourly count of 2 is reached.
        show(s, "interstitial", 5);
        assertEquals("interval", hits(s, "interstitial").get(0).reason);
        mNow += 31_000;
        assertTrue(hits(s, "interstitial").isEmpty());
        show(s, "interstitial", 5);
        mNow += 31_000;
        assertEquals("hourly", hits(s, "interstitial").get(0).reason);

        // After a rewarded ad the reward type has no cap of its own, but interstitial gains a
        // cross_type hit. With display_v2 disabled no cap applies, though the recorded shows
        // remain.
        show(s, "reward", 10);
        assertTrue(hits(s, "reward").isEmpty());
        assertTrue(hits(s, "interstitial").toString().contains("cross_type"));
        assertTrue(hits(strategy(false), "interstitial").isEmpty());
    }
}
