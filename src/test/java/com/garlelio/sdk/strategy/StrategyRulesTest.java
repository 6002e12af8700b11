/*
 * Covers two parts of strategy handling. StrategyManager.validateForServing returns null for a
 * strategy that may serve, or else a reason string. StrategyCache keeps a strategy in a pluggable
 * Store. The test's Store is one HashMap shared by several StrategyCache instances, so a new
 * instance plays the cache after a restart.
 */
package com.garlelio.sdk.strategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garlelio.sdk.strategy.model.StrategyPackage;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

/** Which strategies may serve, and what the strategy cache keeps and drops. */
@RunWith(RobolectricTestRunner.class)
public class StrategyRulesTest {
    /**
     * One rewarded mediation with one ad unit; with the ids this is enough to pass validation.
     */
    private static final String UNITS = "\"ad_rewarded_mediation\":[{\"mid\":\"m\",\"ad_units\":[{\"ad_unit_id\":\"u\"}]}]";

    private static StrategyPackage parse(String json) {
        return new Gson().fromJson(json, StrategyPackage.class);
    }

    @Test
    public void onlyCompleteStrategiesServe() {
        String ids = "\"sid\":\"s\",\"strategy_version\":\"v\",\"ad_config_version\":\"c\"";
        assertNull(StrategyManager.validateForServing(parse("{" + ids + "," + UNITS + "}")));
        // A strategy without sid is refused for that first. One with no mediation list gets
        // "strategy has no mediation", and an ad unit without ad_unit_id makes its mediation
        // unusable, named by its mid.
        assertEquals("missing sid", StrategyManager.validateForServing(parse("{\"strategy_version\":\"v\"}")));
        assertEquals("strategy has no mediation", StrategyManager.validateForServing(parse("{" + ids + "}")));
        assertEquals("mediation m has no usable ad_unit", StrategyManager.validateForServing(
                parse("{" + ids + ",\"ad_rewarded_mediation\":[{\"mid\":\"m\",\"ad_units\":[{}]}]}")));
    }

    @Test
    public void cacheKeepsTheStrategyWithoutExperimentsAndDropsItForAnotherSdkOrMode() {
        Map<String, Object> values = new HashMap<>();
        StrategyCache.Store store = new StrategyCache.Store() {
            public String getString(String k, String d) { return (String) values.getOrDefault(k, d); }
            // The cast means a value stored under a long key must be a Long, or the read throws
            // ClassCastException.
            public long getLong(String k, long d) { return (Long) values.getOrDefault(k, d); }
            public void putString(String k, String v) { values.put(k, v); }
            public void putLong(String k, long v) { values.put(k, v); }
            public void remove(String k) { values.remove(k); }
        };
        String json = "{\"sid\":\"s\",\"strategy_version\":\"v7\",\"ad_config_version\":\"c\","
                + "\"experiments\":[{\"experiment_id\":\"e\",\"variant\":\"a\"}]," + UNITS + "}";
        StrategyCache first = new StrategyCache(store);
        // Each instance is told the sdk version and the mode. A reopened instance given the same
        // values loads the strategy, but without its experiments.
        first.prepareForSdkVersion("1.4.2");
        first.prepareForMode(AdConfigMode.RELEASE);
        first.save(parse(json));
        StrategyCache reopened = new StrategyCache(store);
        reopened.prepareForSdkVersion("1.4.2");
        reopened.prepareForMode(AdConfigMode.RELEASE);
        StrategyPackage loaded = reopened.load();
        assertEquals("v7", loaded.strategyVersion);
        assertNull(loaded.experiments);

        // Preparing for another sdk version leaves nothing for a later instance to load. Likewise,
        // after a save, switching the mode to DEBUG leaves nothing.
        new StrategyCache(store).prepareForSdkVersion("1.5.0");
        assertNull(new StrategyCache(store).load());
        new StrategyCache(store).save(parse(json));
        new StrategyCache(store).prepareForMode(AdConfigMode.DEBUG);
        assertNull(new StrategyCache(store).load());
    }
}
