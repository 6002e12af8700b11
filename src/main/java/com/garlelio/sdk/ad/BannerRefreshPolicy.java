package com.garlelio.sdk.ad;

import com.garlelio.sdk.strategy.model.StrategyPackage;

/**
 * The strategy's banner refresh: mode "manual" or "off" stops auto-refresh, "auto" (or none)
 * keeps it, anything else is unknown and kept on. A positive interval is MAX's refresh seconds;
 * 0 leaves MAX's default and a negative one is invalid.
 */
final class BannerRefreshPolicy {
    final boolean autoRefresh;
    final int refreshIntervalSeconds;
    final boolean unknownMode;
    final boolean invalidInterval;

    private BannerRefreshPolicy(boolean autoRefresh, int refreshIntervalSeconds,
                                boolean unknownMode, boolean invalidInterval) {
        this.autoRefresh = autoRefresh;
        this.refreshIntervalSeconds = refreshIntervalSeconds;
        this.unknownMode = unknownMode;
        this.invalidInterval = invalidInterval;
    }

    static BannerRefreshPolicy from(StrategyPackage.BannerRefreshConfig config) {
        if (config == null) {
            return new BannerRefreshPolicy(true, 0, false, false);
        }
        String mode = config.mode == null ? "" : config.mode.trim().toLowerCase(java.util.Locale.ROOT);
        boolean off = mode.equals("manual") || mode.equals("off");
        boolean unknown = !off && !mode.isEmpty() && !mode.equals("auto");
        boolean invalid = config.interval < 0;
        return new BannerRefreshPolicy(!off, invalid ? 0 : config.interval, unknown, invalid);
    }
}
