/*
 * Checks BannerRefreshPolicy.from, which turns a strategy's banner refresh config into an
 * auto-refresh flag, an interval in seconds, and flags for an unknown mode or a bad interval.
 */
package com.garlelio.sdk.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.garlelio.sdk.strategy.model.StrategyPackage;

import org.junit.Test;

/** The strategy's banner refresh: the mode turns MAX's auto-refresh on or off, the interval is its seconds. */
public class BannerRefreshPolicyTest {
    private static BannerRefreshPolicy policy(String mode, int interval) {
        StrategyPackage.BannerRefreshConfig config = new StrategyPackage.BannerRefreshConfig();
        config.mode = mode;
        config.interval = interval;
        return BannerRefreshPolicy.from(config);
    }

    @Test
    public void modesAndIntervals() {
        // A null config gives auto-refresh on, interval 0 and no warning flags.
        BannerRefreshPolicy none = BannerRefreshPolicy.from(null);
        assertTrue(none.autoRefresh && !none.unknownMode && !none.invalidInterval);
        assertEquals(0, none.refreshIntervalSeconds);

        BannerRefreshPolicy auto = policy("auto", 15);
        assertTrue(auto.autoRefresh && !auto.unknownMode);
        assertEquals(15, auto.refreshIntervalSeconds);
        assertFalse(policy("manual", 30).autoRefresh);

        // An unknown mode such as "sometimes" keeps auto-refresh on but is flagged. A negative
        // interval such as -5 is flagged and becomes 0, while "manual" turns auto-refresh off.
        BannerRefreshPolicy unknown = policy("sometimes", 20);
        assertTrue(unknown.autoRefresh && unknown.unknownMode);
        BannerRefreshPolicy negative = policy("auto", -5);
        assertTrue(negative.invalidInterval);
        assertEquals(0, negative.refreshIntervalSeconds);
    }
}
