package com.alritra.standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the ad SDK's back end: POST v2/ad-strategy and POST v1/event-forwarding-config.
 * The strategy is computed from the request: the app's MAX key and ad units from app_id, the
 * privacy regulation from the country (EEA, UK and CH: gdpr; BR: lgpd, with the custom consent
 * stage; else other), an experiment variant from the user (or anonymous) id and the interstitial
 * interval from the variant. Rewarded ads use the v2 preload (cache, backoff retries),
 * interstitials the legacy one. Versions are hashes of what was computed, so a request carrying
 * the current cached_strategy_version is answered not_modified. The user's attribution is
 * remembered per (project, user) from what the app reports, organic until then.
 */
public final class AdStrategyServer {
    private static final List<String> GDPR = Arrays.asList("AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE",
            "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK",
            "SI", "ES", "SE", "IS", "LI", "NO", "GB", "CH");
    private static final Map<String, String[]> ATTRIBUTION = new ConcurrentHashMap<>();
    private static final List<JsonObject> REQUESTS = new java.util.concurrent.CopyOnWriteArrayList<>();

    private AdStrategyServer() {
    }

    public static void install() {
        StandInServer.register("v2/ad-strategy", (query, body) -> strategy(JsonParser.parseString(body).getAsJsonObject()));
        StandInServer.register("v1/event-forwarding-config",
                (query, body) -> forwarding(JsonParser.parseString(body).getAsJsonObject()));
    }

    /** The strategy requests received so far, oldest first. */
    public static List<JsonObject> strategyRequests() {
        return new java.util.ArrayList<>(REQUESTS);
    }

    static String strategy(JsonObject req) throws Exception {
        REQUESTS.add(req);
        String appId = text(req, "app_id");
        String projectId = text(req, "project_id");
        String userId = text(req, "user_id");
        String country = (text(req, "country_code").isEmpty() ? text(req, "sdk_country") : text(req, "country_code"))
                .toUpperCase(Locale.ROOT);
        String regulation = GDPR.contains(country) ? "gdpr" : "BR".equals(country) ? "lgpd" : "other";
        String variant = (hash(userId.isEmpty() ? text(req, "anonymous_id") : userId).charAt(0) & 1) == 0 ? "a" : "b";

        JsonObject strategy = new JsonObject();
        strategy.addProperty("sid", appId + "/" + regulation);
        JsonObject app = new JsonObject();
        app.addProperty("app_id", appId);
        app.addProperty("project_id", projectId);
        app.addProperty("platform", text(req, "platform"));
        app.addProperty("max_sdk_key", "standin-" + appId);
        strategy.add("app", app);
        strategy.add("global", new Gson().toJsonTree(Map.of(
                "request_freq_cap", Map.of("min_request_interval", 2),
                "display", Map.of("max_requests_per_window", 50, "show_timeout", 5),
                "display_v2", Map.of("enable", true),
                "preload", Map.of("enabled", true, "trigger", List.of("inited", "show_end", "show_fail", "load_fail")),
                "load", Map.of("request_time_out", 30),
                "config_request_interval_sec", 600)));
        JsonObject types = new JsonObject();
        types.add("interstitial", new Gson().toJsonTree(Map.of("display_limit_hourly", 4, "display_limit_daily", 20,
                "display_interval_seconds", "a".equals(variant) ? 30 : 45,
                "cross_type_interval_interstitial_rewarded", 30)));
        types.add("reward", new Gson().toJsonTree(Map.of("display_limit_hourly", 6, "display_limit_daily", 30,
                "display_interval_seconds", 0, "preload_v2", Map.of("enable", true, "gamecontrolled", false))));
        types.add("banner", new Gson().toJsonTree(Map.of("refresh", Map.of("mode", "auto", "interval", 15))));
        strategy.add("ad_type_config", types);
        strategy.add("ad_interstitial_mediation", mediation(appId, "interstitial"));
        strategy.add("ad_rewarded_mediation", mediation(appId, "reward"));
        strategy.add("ad_banner_mediation", mediation(appId, "banner"));
        JsonObject privacy = new JsonObject();
        privacy.addProperty("regulation", regulation);
        privacy.addProperty("custom_consent_enabled", "lgpd".equals(regulation));
        strategy.add("privacy", privacy);
        strategy.addProperty("ad_config_version", hash(strategy.get("ad_interstitial_mediation").toString()
                + strategy.get("ad_rewarded_mediation") + strategy.get("ad_banner_mediation")).substring(0, 8));
        strategy.addProperty("strategy_version", hash(strategy.toString()).substring(0, 8));

        JsonObject out = strategy.get("strategy_version").getAsString().equals(text(req, "cached_strategy_version"))
                ? new JsonObject() : strategy;
        if (out != strategy) {
            out.addProperty("not_modified", true);
            out.add("privacy", privacy);
        }
        out.addProperty("server_time_ms", System.currentTimeMillis());
        out.addProperty("strategy_source", "server");
        out.addProperty("country_code", country);
        JsonObject groups = new JsonObject();
        groups.addProperty("region", regulation);
        out.add("traffic_group_ids", groups);
        JsonArray experiments = new JsonArray();
        experiments.add(new Gson().toJsonTree(Map.of("experiment_id", "interstitial_interval", "variant", variant,
                "version", "1")));
        out.add("experiments", experiments);
        if (!userId.isEmpty()) {
            String key = projectId + "/" + userId;
            if (!text(req, "media_source").isEmpty()) {
                ATTRIBUTION.put(key, new String[]{text(req, "media_source"), text(req, "af_campaign")});
            }
            String[] attribution = ATTRIBUTION.computeIfAbsent(key, k -> new String[]{"organic", ""});
            out.addProperty("media_source", attribution[0]);
            out.addProperty("af_campaign", attribution[1]);
        }
        return out.toString();
    }

    private static JsonArray mediation(String appId, String adType) {
        JsonObject unit = new JsonObject();
        unit.addProperty("ad_unit_id", appId + "-" + adType + "-1");
        unit.addProperty("floor_price", 0.0);
        unit.addProperty("floor_currency", "USD");
        unit.add("ad_load", new Gson().toJsonTree(Map.of("preload", true, "min_interval", 2)));
        JsonArray units = new JsonArray();
        units.add(unit);
        JsonObject mediation = new JsonObject();
        mediation.addProperty("mid", adType + "-max");
        mediation.addProperty("mediation_platform", "max");
        mediation.addProperty("ad_type", adType);
        mediation.addProperty("sort_order", 1);
        mediation.add("ad_units", units);
        JsonArray list = new JsonArray();
        list.add(mediation);
        return list;
    }

    /** Forwarding is on for known users: ad revenue to AppsFlyer and Firebase, and an ad_view event. */
    static String forwarding(JsonObject req) throws Exception {
        boolean user = !text(req, "user_id").isEmpty();
        JsonObject config = new JsonObject();
        config.addProperty("enabled", user);
        config.addProperty("ttl_sec", 3600);
        JsonArray targets = new JsonArray();
        if (user) {
            targets.add(new Gson().toJsonTree(Map.of("target", "appsflyer", "revenue_enabled", true, "custom_events",
                    List.of(Map.of("event_id", "ad_view", "enabled", true, "event_name", "ad_view",
                            "trigger", "onAdShow", "params", List.of("ad_format", "ad_unit_name", "show_id"))))));
            targets.add(new Gson().toJsonTree(Map.of("target", "firebase", "revenue_enabled", true)));
        }
        config.add("targets", targets);
        config.addProperty("config_version", hash(config.toString()).substring(0, 8));
        JsonObject out = new JsonObject();
        out.add("event_forwarding", config);
        return out.toString();
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    private static String hash(String s) throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }
}
