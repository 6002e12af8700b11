/*
 * Holds the strategy response that Gson builds from server JSON, and derives from it the values
 * the SDK reads: mediation lists per ad type, request and refresh intervals, show timeouts,
 * ad-value coefficients and event parameters. Most accessors handle missing or malformed subtrees
 * by returning fixed defaults, and some of them log a warning when they do. resolveDisplayLimits
 * rewrites ad_type_config and each unit's display_freq_cap in place, filling invalid values from
 * an earlier package of the same app and project. executionKey hashes a key-sorted subset of the
 * serialized package and caches it, so it reflects the fields as they stood at its first call.
 */
package com.garlelio.sdk.strategy.model;

import com.garlelio.sdk.consent.PrivacyPolicyConfig;
import com.garlelio.sdk.infra.Logger;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;

public class StrategyPackage {
    /**
     * Used by globalMinRequestIntervalSeconds when request_freq_cap is absent or its interval is
     * zero or negative.
     */
    private static final int DEFAULT_MIN_REQUEST_INTERVAL_SECONDS = 10;
    @SerializedName("server_time_ms") public long serverTimeMs;
    @SerializedName("strategy_source") public String responseStrategySource;
    @SerializedName("not_modified") public boolean notModified;
    @SerializedName("sid") public String sid;
    @SerializedName("strategy_version") public String strategyVersion;
    @SerializedName("ad_config_version") public String adConfigVersion;
    /**
     * Transient, so Gson neither reads it from the response nor writes it into the fingerprint
     * tree; it is set locally.
     */
    public transient long fetchedAt;
    @SerializedName("app") public App app;
    /** Opaque server subtree. */
    @SerializedName("experiments") public JsonElement experiments;
    /** Opaque server subtree; exposed only as one normalized flat-string-map event parameter. */
    @SerializedName("traffic_group_ids") public volatile JsonElement trafficGroupIds;
    /** Opaque server subtree; exposed only when it is a JSON string, otherwise empty. */
    @SerializedName("country_code") public volatile JsonElement countryCode;
    /** Opaque server subtree. */
    @SerializedName("segment") public JsonElement segment;
    /** Sampling policy values keyed by name. */
    @SerializedName("sampling") public Map<String, Double> sampling;
    /**
     * Parts of this subtree feed the fingerprint, but cache, ad_value, strategy_refresh_enabled
     * and config_request_interval_sec are stripped from it first.
     */
    @SerializedName("global") public GlobalConfig global;
    @SerializedName("ad_type_config") public AdTypeConfig adTypeConfig;
    /**
     * The six mediation lists are reached through sortedMediationsFor by the ad type strings that
     * rawMediationsFor maps to them.
     */
    @SerializedName("ad_rewarded_mediation") public List<Mediation> adRewardedMediation;
    @SerializedName("ad_interstitial_mediation") public List<Mediation> adInterstitialMediation;
    @SerializedName("ad_banner_mediation") public List<Mediation> adBannerMediation;
    @SerializedName("ad_app_open_mediation") public List<Mediation> adAppOpenMediation;
    @SerializedName("ad_mrec_mediation") public List<Mediation> adMrecMediation;
    @SerializedName("ad_native_mediation") public List<Mediation> adNativeMediation;
    /**
     * Not among the keys copied into executionFingerprint, so privacy changes do not alter
     * executionKey.
     */
    @SerializedName("privacy") public PrivacyPolicyConfig privacy;
    /** Cached result of {@link #executionKey()}. */
    public transient String executionIdentity;
    /** Returns the non-blank string entries of traffic_group_ids as a key-sorted JSON object, or null if none. */
    public String trafficGroupIdsForEvent() {
        // The volatile field is read once into a local, so the whole method works on a single
        // reference.
        JsonElement value = trafficGroupIds;
        if (value == null || !value.isJsonObject()) return null;
        JsonObject out = new JsonObject();
        // A TreeMap orders keys naturally, so the output does not depend on server key order:
        // {"b":"x","a":" ","c":1} yields {"b":"x"}, because "a" has a blank value and "c" is not a
        // string.
        Map<String, JsonElement> sorted = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : value.getAsJsonObject().entrySet()) {
            JsonElement id = e.getValue();
            if (!e.getKey().trim().isEmpty() && id != null && id.isJsonPrimitive() && id.getAsJsonPrimitive().isString()
                    && !id.getAsString().trim().isEmpty()) sorted.put(e.getKey(), id);
        }
        for (Map.Entry<String, JsonElement> e : sorted.entrySet()) out.add(e.getKey(), e.getValue());
        // An object with no usable entries gives null rather than "{}".
        return out.size() == 0 ? null : out.toString();
    }
    /** Returns the country code if it is a JSON string, otherwise an empty string. */
    public String countryForEvent() {
        // The field is read once, so the checks and the returned value use the same element.
        JsonElement value = countryCode;
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : "";
    }

    /** Canonical behavior-only payload; cache, ad value and refresh settings are excluded. */
    public String executionFingerprint() {
        // Gson skips transient fields and, by default, null fields, so fetchedAt and
        // executionIdentity never appear in the tree, and absent subtrees are just missing keys.
        JsonObject source = new Gson().toJsonTree(this).getAsJsonObject(), behavior = new JsonObject();
        // The key comes from app, and is the only app field that is kept; app_id and project_id do
        // not enter the fingerprint.
        if (maxSdkKey() != null) behavior.addProperty("max_sdk_key", maxSdkKey());
        // Only these eight serialized keys are copied, so versions, sid, experiments, segment,
        // sampling and privacy have no effect on the fingerprint.
        for (String key : new String[]{"global", "ad_type_config", "ad_rewarded_mediation", "ad_interstitial_mediation", "ad_banner_mediation", "ad_app_open_mediation", "ad_mrec_mediation", "ad_native_mediation"}) {
            if (source.has(key)) behavior.add(key, source.get(key));
        }
        // Settings that do not change ad behavior are removed, and a global left empty is dropped,
        // so an otherwise identical package gives the same string whether or not global contained
        // only those settings.
        if (behavior.has("global") && behavior.get("global").isJsonObject()) {
            JsonObject global = behavior.getAsJsonObject("global");
            global.remove("cache");
            global.remove("ad_value");
            global.remove("strategy_refresh_enabled");
            global.remove("config_request_interval_sec");
            if (global.size() == 0) behavior.remove("global");
        }
        // Sorting keys makes the string depend only on content, which keeps the hash in
        // executionKey stable across server key order.
        return canonicalExecution(behavior).toString();
    }

    /**
     * Recursively rebuilds objects with keys in sorted order; array order is kept because it can
     * carry meaning, and primitives and JsonNull are returned as they are.
     */
    private static JsonElement canonicalExecution(JsonElement in) {
        if (in.isJsonObject()) {
            JsonObject out = new JsonObject();
            for (String k : new TreeSet<>(in.getAsJsonObject().keySet())) out.add(k, canonicalExecution(in.getAsJsonObject().get(k)));
            return out;
        }
        if (in.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : in.getAsJsonArray()) out.add(canonicalExecution(e));
            return out;
        }
        return in;
    }

    /** Returns a deterministic identity built from the versions and a SHA-256 of the execution fingerprint. */
    public synchronized String executionKey() {
        // Returns the cached value, so any field changed after the first call (for example by
        // resolveDisplayLimits) does not change the key; synchronized keeps two threads from
        // computing it at the same time.
        if (executionIdentity != null) return executionIdentity;
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            byte[] bytes = d.digest(executionFingerprint().getBytes(StandardCharsets.UTF_8));
            // Each byte is masked to 0..255 and printed as two lowercase hex digits, so the
            // 32-byte digest becomes 64 characters.
            StringBuilder b = new StringBuilder(); for (byte x : bytes) b.append(String.format(Locale.ROOT,"%02x",x & 0xff));
            // Null parts print as "null"; for sid "s1", strategy version "7" and ad config version
            // "3" the key is "s1:7:3@" followed by the 64 hex digits.
            return executionIdentity = sid + ":" + strategyVersion + ":" + adConfigVersion + "@" + b;
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }

    /**
     * Returns a new list with null entries removed, ordered by ascending sort_order;
     * Collections.sort is stable, so equal orders keep the server's order, and an unknown ad type
     * gives an empty list.
     */
    public List<Mediation> sortedMediationsFor(String adType){ List<Mediation> src=rawMediationsFor(adType); List<Mediation> copy=new ArrayList<>(); if(src!=null) for(Mediation x:src) if(x!=null) copy.add(x); Collections.sort(copy,new Comparator<Mediation>(){public int compare(Mediation x,Mediation y){return Integer.compare(x.sortOrder,y.sortOrder);}}); return copy; }
    /**
     * A switch on a String throws NullPointerException for a null adType, so callers must pass a
     * non-null type.
     */
    private List<Mediation> rawMediationsFor(String adType){ switch(adType){case "app_open": return adAppOpenMediation; case "native": return adNativeMediation; case "mrec": return adMrecMediation; case "interstitial": return adInterstitialMediation; case "reward": return adRewardedMediation; case "banner": return adBannerMediation; default: return null; } }
    public String appId(){ return app!=null?app.appId:null; }
    public String projectId(){ return app!=null?app.projectId:null; }
    public String maxSdkKey(){ return app!=null?app.maxSdkKey:null; }
    /**
     * A missing cap or a value of zero or below gives the 10-second default, so a server value of
     * 0 cannot switch the throttle off.
     */
    public int globalMinRequestIntervalSeconds(){ int v=global!=null&&global.requestFreqCap!=null?global.requestFreqCap.minRequestInterval:0; return v>0?v:DEFAULT_MIN_REQUEST_INTERVAL_SECONDS; }
    /**
     * Refresh stays on unless the server sends an explicit false.
     */
    public boolean strategyRefreshEnabled(){ return global==null||global.strategyRefreshEnabled==null||global.strategyRefreshEnabled; }
    /**
     * Seconds become milliseconds in long arithmetic: 30 gives 30000, while missing, 0 or negative
     * gives 600000.
     */
    public long configRequestIntervalMs(){ int v=global!=null&&global.configRequestIntervalSec!=null?global.configRequestIntervalSec:0; return v>0?v*1000L:600000L; }
    /**
     * Null whenever any level of ad_type_config.banner.refresh is absent.
     */
    public BannerRefreshConfig bannerRefreshConfig(){ return adTypeConfig!=null&&adTypeConfig.banner!=null?adTypeConfig.banner.refresh:null; }

    /**
     * Only a JSON boolean true under display_v2.enable turns this on; the string "true" or a
     * missing object yields false.
     */
    public boolean displayV2Enabled(){ JsonElement v=global==null?null:global.displayV2; if(v==null||!v.isJsonObject())return false; JsonElement e=v.getAsJsonObject().get("enable"); return GlobalConfig.isBoolean(e)&&e.getAsBoolean(); }
    /**
     * Tri-state: null for other ad types, for a missing preload_v2 object, or when enable is not
     * boolean true; otherwise true only if gamecontrolled is boolean true, and false in every
     * other case.
     */
    public Boolean preloadV2GameControlled(String adType){ if(!"reward".equals(adType)&&!"interstitial".equals(adType))return null; JsonObject cfg=fullscreenConfig(adType); JsonElement v=cfg==null?null:cfg.get("preload_v2"); if(v==null||!v.isJsonObject())return null; JsonElement e=v.getAsJsonObject().get("enable"); JsonElement gc=v.getAsJsonObject().get("gamecontrolled"); return GlobalConfig.isBoolean(e)&&e.getAsBoolean()?(GlobalConfig.isBoolean(gc)&&gc.getAsBoolean()):null; }
    /**
     * Searches in sortedMediationsFor order and returns the first unit whose mediation mid and
     * unit id both equal the arguments; Objects.equals lets null ids match null.
     */
    public AdUnit displayUnit(String adType,String mid,String adUnitId){ for(Mediation m:sortedMediationsFor(adType)) if(Objects.equals(mid,m.mid)&&m.adUnits!=null) for(AdUnit u:m.adUnits) if(u!=null&&Objects.equals(adUnitId,u.adUnitId))return u; return null; }
    /**
     * A previous package for a different app or project is ignored entirely. For reward and
     * interstitial, each limit is normalized to a non-negative integer: a missing or null value
     * takes the default (30 for interstitial interval keys, otherwise 0), an invalid value takes
     * the previous package's value if valid, else the default. Example: interstitial
     * display_interval_seconds "abc" with a previous 45 becomes 45, and without one becomes 30.
     * The show timeout becomes -1 when invalid. Each unit's cap is rebuilt with only three keys,
     * resolved against the unit with the same mid and id in the previous package.
     */
    public void resolveDisplayLimits(StrategyPackage last){ if(last!=null&&(!Objects.equals(appId(),last.appId())||!Objects.equals(projectId(),last.projectId())))last=null; if(adTypeConfig==null)adTypeConfig=new AdTypeConfig(); for(String type:new String[]{"reward","interstitial"}){ JsonElement currentElement=("reward".equals(type)?adTypeConfig.reward:adTypeConfig.interstitial); JsonObject current=currentElement!=null&&currentElement.isJsonObject()?currentElement.getAsJsonObject():new JsonObject(); if(current.has("display_show_timeout"))current.addProperty("display_show_timeout",showTimeoutValue(current.get("display_show_timeout"))); JsonObject prev=last==null?null:last.fullscreenConfig(type); for(String key:new String[]{"display_limit_hourly","display_limit_daily","display_interval_seconds","cross_type_interval_interstitial_rewarded"}){ if(key.startsWith("cross_type")&&!"interstitial".equals(type))continue; long fb="interstitial".equals(type)&&(key.equals("display_interval_seconds")||key.startsWith("cross_type"))?30:0; current.add(key,resolvedLimit(current.get(key),prev==null?null:prev.get(key),fb,type+"."+key)); } if("reward".equals(type))adTypeConfig.reward=current;else adTypeConfig.interstitial=current; for(Mediation m:sortedMediationsFor(type)) if(m.adUnits!=null)for(AdUnit u:m.adUnits){ if(u==null)continue; AdUnit p=last==null?null:last.displayUnit(type,m.mid,u.adUnitId); JsonObject cap=new JsonObject(); for(String key:new String[]{"limit_hourly","limit_daily","interval_seconds"})cap.add(key,resolvedLimit(u.displayCapValue(key),p==null?null:p.displayCapValue(key),0,"unit.display_freq_cap."+key)); u.displayFreqCap=cap; } }
    }
    /**
     * Any type other than "reward" reads the interstitial entry, so callers check the type first
     * where that matters.
     */
    public JsonObject fullscreenConfig(String adType){ JsonElement v=adTypeConfig==null?null:("reward".equals(adType)?adTypeConfig.reward:adTypeConfig.interstitial); return v!=null&&v.isJsonObject()?v.getAsJsonObject():null; }
    /**
     * Accepts only JSON numbers that are whole values in long range and not negative; 1.5 makes
     * longValueExact throw and, like -3 or a string, gives the fallback.
     */
    public static long displayLimit(JsonElement value, long fallback){
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) return fallback;
        try { long v = value.getAsBigDecimal().longValueExact(); return v >= 0 ? v : fallback; }
        catch (RuntimeException ignored) { return fallback; }
    }
    /**
     * Only an explicit value that fails validation logs a warning and consults the previous value;
     * a missing value goes straight to the fallback.
     */
    private static JsonElement resolvedLimit(JsonElement current,JsonElement prev,long fallback,String field){if(current==null||current.isJsonNull())return new JsonPrimitive(fallback);long v=displayLimit(current,-1);if(v>=0)return new JsonPrimitive(v);Logger.w("DisplayConfig","Invalid "+field+"; use last known good/default");return new JsonPrimitive(displayLimit(prev,fallback));}
    public double adValueCoefficientX(){ return adValueNumber("value_coefficient_x",3.0,false); }
    /**
     * The threshold must lie strictly between 0 and 1, so 1.0 or 0 gives the default 0.2.
     */
    public double adValueCoefficientN(){ return adValueNumber("value_threshold_coefficient_n",0.2,true); }
    /**
     * A missing, fractional, zero or negative sample count gives the default 5.
     */
    public int adValueSampleCount(){ Integer v=validAdValueSampleCount(); return v==null?5:v; }
    private JsonElement adValueField(String key){ JsonElement ad=global==null?null:global.adValue; return ad!=null&&ad.isJsonObject()?ad.getAsJsonObject().get(key):null; }
    /**
     * intValueExact throws on fractions and on values outside int range, and that exception is
     * turned into null, so 5.5 is treated as invalid.
     */
    private Integer validAdValueSampleCount(){ JsonElement e=adValueField("baseline_sample_count"); if(e!=null&&e.isJsonPrimitive()&&e.getAsJsonPrimitive().isNumber())try{int n=e.getAsBigDecimal().intValueExact();if(n>0)return n;}catch(RuntimeException ignored){} return null; }
    /**
     * Only logs, and changes nothing: absent and null entries are skipped, and for the
     * coefficients NaN is passed as the default, so a NaN result shows the value was rejected.
     */
    public void logAdValueConfigFallbacks(){ JsonElement ad=global==null?null:global.adValue; if(ad==null||ad.isJsonNull())return; if(!ad.isJsonObject()){Logger.w("AdValue","Invalid global.ad_value; using defaults");return;} for(String key:new String[]{"baseline_sample_count","value_coefficient_x","value_threshold_coefficient_n"}){ JsonElement e=adValueField(key); if(e==null||e.isJsonNull())continue; boolean bad=key.equals("baseline_sample_count")?validAdValueSampleCount()==null:Double.isNaN(adValueNumber(key,Double.NaN,key.equals("value_threshold_coefficient_n"))); if(bad)Logger.w("AdValue","Invalid global.ad_value."+key+"; using default"); } }
    /**
     * Rejects non-numbers, NaN, infinities and values of zero or below, and when lessThanOne is
     * set also anything of 1 or more; the global reference is read once into g.
     */
    private double adValueNumber(String key,double defaultValue,boolean lessThanOne){ GlobalConfig g=global; JsonElement ad=g==null?null:g.adValue; if(ad==null||!ad.isJsonObject())return defaultValue; JsonElement e=ad.getAsJsonObject().get(key); if(e==null||!e.isJsonPrimitive()||!e.getAsJsonPrimitive().isNumber())return defaultValue; try{double v=e.getAsDouble(); return Double.isNaN(v)||Double.isInfinite(v)||v<=0||lessThanOne&&v>=1?defaultValue:v;}catch(RuntimeException ignored){return defaultValue;} }
    /**
     * A per-type display_show_timeout that is present wins even when invalid, so it gives 5 and
     * the global value is not consulted; only its absence falls back to
     * global.display.show_timeout.
     */
    public int showTimeoutSeconds(String adType){ JsonObject cfg=("reward".equals(adType)||"interstitial".equals(adType))?fullscreenConfig(adType):null; return cfg!=null&&cfg.has("display_show_timeout")?parseShowTimeout(cfg.get("display_show_timeout"),"ad_type_config."+adType+".display_show_timeout"):showTimeoutSeconds(); }
    public int showTimeoutSeconds(){ DisplayConfig display = global != null ? global.display : null; JsonElement value = display != null ? display.showTimeout : null; return parseShowTimeout(value, "global.display.show_timeout"); }
    /**
     * Logs where the value came from; any negative result from showTimeoutValue becomes the
     * 5-second default.
     */
    private static int parseShowTimeout(JsonElement value, String source){ int parsed=showTimeoutValue(value); if(parsed>=0){Logger.i("DisplayConfig",source+"="+parsed+"s source=strategy");return parsed;} Logger.i("DisplayConfig",source+"=5s source=default (missing/invalid)"); return 5; }
    /**
     * Uses the number's literal text, so 30 passes while 5.0, -1 and 1e2 fail the digits-only
     * check; values over 120, and text that overflows int, also give -1.
     */
    private static int showTimeoutValue(JsonElement value){ if(value==null||!value.isJsonPrimitive()||!value.getAsJsonPrimitive().isNumber())return -1; String raw=value.getAsString(); if(!raw.matches("[0-9]+"))return -1; try { int parsed=Integer.parseInt(raw); return parsed <= 120 ? parsed : -1; } catch (NumberFormatException ignored) { return -1; } }

    @Override public String toString(){
        StringBuilder out=new StringBuilder(512);
        out.append("StrategyPackage {\n");
        appendField(out,1,"serverTimeMs",serverTimeMs);
        appendField(out,1,"responseStrategySource",responseStrategySource);
        appendField(out,1,"notModified",notModified);
        appendField(out,1,"sid",sid);
        appendField(out,1,"strategyVersion",strategyVersion);
        appendField(out,1,"adConfigVersion",adConfigVersion);
        appendField(out,1,"fetchedAt",fetchedAt);
        appendField(out,1,"app",app);
        appendField(out,1,"experiments",experiments);
        appendField(out,1,"segment",segment);
        appendField(out,1,"sampling",sampling);
        appendField(out,1,"global",global);
        appendField(out,1,"adTypeConfig",adTypeConfig);
        appendList(out,1,"adRewardedMediation",adRewardedMediation);
        appendList(out,1,"adInterstitialMediation",adInterstitialMediation);
        appendList(out,1,"adBannerMediation",adBannerMediation);
        appendList(out,1,"adAppOpenMediation",adAppOpenMediation);
        appendList(out,1,"adMrecMediation",adMrecMediation);
        appendList(out,1,"adNativeMediation",adNativeMediation);
        return out.append('}').toString();
    }

    /**
     * String concatenation prints a null value as "null", and nested objects use their own
     * toString.
     */
    private static void appendField(StringBuilder out,int level,String name,Object value){
        indent(out,level);
        out.append(name).append('=').append(value).append('\n');
    }

    /**
     * Null and empty lists print inline; otherwise each item goes on its own line one level
     * deeper, with Mediation and AdUnit items expanded as indented blocks.
     */
    private static void appendList(StringBuilder out,int level,String name,List<?> items){
        indent(out,level);
        out.append(name).append('=');
        if(items==null){
            out.append("null\n");
            return;
        }
        if(items.isEmpty()){
            out.append("[]\n");
            return;
        }
        out.append("[\n");
        for(Object item:items){
            // Mediation blocks list their adUnits through appendList, which expands each unit by
            // this same branch.
            if(item instanceof Mediation)appendMediation(out,level+1,(Mediation) item);
            else if(item instanceof AdUnit)appendAdUnit(out,level+1,(AdUnit) item);
            else{
                indent(out,level+1);
                out.append(item).append('\n');
            }
        }
        indent(out,level);
        out.append("]\n");
    }

    private static void appendMediation(StringBuilder out,int level,Mediation value){
        indent(out,level);
        out.append("Mediation {\n");
        appendField(out,level+1,"mid",value.mid);
        appendField(out,level+1,"midVersion",value.midVersion);
        appendField(out,level+1,"mediationPlatform",value.mediationPlatform);
        appendField(out,level+1,"probeRole",value.probeRole);
        appendField(out,level+1,"adType",value.adType);
        appendField(out,level+1,"sortOrder",value.sortOrder);
        appendField(out,level+1,"trafficWeight",value.trafficWeight);
        appendList(out,level+1,"adUnits",value.adUnits);
        indent(out,level);
        out.append("}\n");
    }

    private static void appendAdUnit(StringBuilder out,int level,AdUnit value){
        indent(out,level);
        out.append("AdUnit {\n");
        appendField(out,level+1,"sceneId",value.sceneId);
        appendField(out,level+1,"position",value.position);
        appendField(out,level+1,"adUnitId",value.adUnitId);
        appendField(out,level+1,"adUnitVersion",value.adUnitVersion);
        appendField(out,level+1,"pid",value.pid);
        appendField(out,level+1,"floorPrice",value.floorPrice);
        appendField(out,level+1,"floorCurrency",value.floorCurrency);
        appendField(out,level+1,"adLoad",value.adLoad);
        indent(out,level);
        out.append("}\n");
    }

    /**
     * Two spaces per level, so level 2 is four spaces.
     */
    private static void indent(StringBuilder out,int level){
        for(int i=0;i<level;i++)out.append("  ");
    }

    public static class App{ @SerializedName("app_id") public String appId; @SerializedName("project_id") public String projectId; @SerializedName("platform") public String platform; @SerializedName("max_sdk_key") public String maxSdkKey; @Override public String toString(){ return "App{appId='"+appId+"', projectId='"+projectId+"', platform='"+platform+"', maxSdkKey='"+maxSdkKey+"'}"; } }
    public static class RequestFreqCap{ @SerializedName("min_request_interval") public int minRequestInterval; @Override public String toString(){ return "RequestFreqCap{minRequestInterval="+minRequestInterval+"}"; } }
    public static class LoadConfig{ @SerializedName("request_time_out") public int requestTimeOut; @Override public String toString(){ return "LoadConfig{requestTimeOut="+requestTimeOut+"}"; } }
    public static class CacheConfig{ @Deprecated public transient int ttl; @Override public String toString(){ return "CacheConfig{ttl="+ttl+"}"; } }
    /**
     * A trigger counts only while preload is enabled; a null trigger list matches nothing.
     */
    public static class PreloadConfig{ @SerializedName("enabled") public boolean enabled; @SerializedName("trigger") public List<String> trigger; public boolean hasTrigger(String k){ return enabled&&trigger!=null&&trigger.contains(k); } @Override public String toString(){ return "PreloadConfig{enabled="+enabled+", trigger="+trigger+"}"; } }
    /**
     * showTimeout stays a raw JsonElement so showTimeoutValue can check its literal text.
     */
    public static class DisplayConfig{ @SerializedName("max_requests_per_window") public int maxRequestsPerWindow; @SerializedName("show_timeout") public JsonElement showTimeout; @Override public String toString(){ return "DisplayConfig{maxRequestsPerWindow="+maxRequestsPerWindow+"}"; } }
    /**
     * isBoolean is private to this class, but the outer class can still call it, and
     * displayV2Enabled and preloadV2GameControlled do.
     */
    public static class GlobalConfig{ @SerializedName("request_freq_cap") public RequestFreqCap requestFreqCap; @SerializedName("display") public DisplayConfig display; @SerializedName("display_v2") public JsonElement displayV2; @SerializedName("preload") public PreloadConfig preload; @SerializedName("load") public LoadConfig load; @SerializedName("cache") public CacheConfig cache; @SerializedName("strategy_refresh_enabled") public Boolean strategyRefreshEnabled; @SerializedName("config_request_interval_sec") public Integer configRequestIntervalSec; @SerializedName("ad_value") public JsonElement adValue; @Override public String toString(){ return "GlobalConfig{requestFreqCap="+requestFreqCap+", display="+display+", preload="+preload+", load="+load+", cache="+cache+"}"; } private static boolean isBoolean(JsonElement v){ return v!=null&&v.isJsonPrimitive()&&v.getAsJsonPrimitive().isBoolean(); } }
    public static class BannerRefreshConfig{ @SerializedName("mode") public String mode; @SerializedName("interval") public int interval; @Override public String toString(){ return "BannerRefreshConfig{mode='"+mode+"', interval="+interval+"}"; } }
    public static class BannerConfig{ @SerializedName("refresh") public BannerRefreshConfig refresh; @Override public String toString(){ return "BannerConfig{refresh="+refresh+"}"; } }
    /**
     * integer returns 0 for a missing key, a non-object config, a non-number or a value that is
     * fractional or outside int range; any type other than "reward" reads interstitial.
     */
    public static class AdTypeConfig{ @SerializedName("interstitial") public JsonElement interstitial; @SerializedName("reward") public JsonElement reward; @SerializedName("banner") public BannerConfig banner; public int integer(String type,String key){ JsonElement e=("reward".equals(type)?reward:interstitial); if(e!=null&&e.isJsonObject()){ JsonElement v=e.getAsJsonObject().get(key); if(v!=null&&v.isJsonPrimitive()&&v.getAsJsonPrimitive().isNumber())try{return v.getAsBigDecimal().intValueExact();}catch(RuntimeException ignored){} } return 0; } @Override public String toString(){ return "AdTypeConfig{banner="+banner+"}"; } }
    public static class AdLoadConfig{ @SerializedName("preload") public boolean preload; @SerializedName("min_interval") public int minInterval; @Override public String toString(){ return "AdLoadConfig{preload="+preload+", minInterval="+minInterval+"}"; } }
    public static class AdUnit {
        @SerializedName("scene_id") public String sceneId;
        @SerializedName("position") public String position;
        @SerializedName("ad_unit_id") public String adUnitId;
        @SerializedName("ad_unit_version") public String adUnitVersion;
        @SerializedName("pid") public String pid;
        @SerializedName("floor_price") public double floorPrice;
        @SerializedName("floor_currency") public String floorCurrency;
        @SerializedName("ad_load") public AdLoadConfig adLoad;
        /**
         * Raw JsonElement so malformed caps survive parsing; resolveDisplayLimits later replaces
         * it with a clean three-key object.
         */
        @SerializedName("display_freq_cap") public JsonElement displayFreqCap;

        /** Returns the cap value for the key; a non-object cap yields an invalid (boolean) value. */
        public JsonElement displayCapValue(String key) {
            // A JSON null cap is treated like a missing one; a non-object cap gives a boolean so
            // resolvedLimit sees it as invalid, warns and falls back to the previous or default
            // value.
            return displayFreqCap == null || displayFreqCap.isJsonNull()
                    ? null : displayFreqCap.isJsonObject() ? displayFreqCap.getAsJsonObject().get(key) : new JsonPrimitive(false);
        }

        @Override
        public String toString() {
            return "AdUnit{"
                    + "sceneId='" + sceneId + '\''
                    + ", position='" + position + '\''
                    + ", adUnitId='" + adUnitId + '\''
                    + ", adUnitVersion='" + adUnitVersion + '\''
                    + ", pid='" + pid + '\''
                    + ", floorPrice=" + floorPrice
                    + ", floorCurrency='" + floorCurrency + '\''
                    + ", adLoad=" + adLoad
                    + '}';
        }
    }
    public static class Mediation {
        @SerializedName("mid") public String mid;
        @SerializedName("mid_version") public String midVersion;
        @SerializedName("mediation_platform") public String mediationPlatform;
        @SerializedName("probe_role") public String probeRole;
        @SerializedName("ad_type") public String adType;
        @SerializedName("sort_order") public int sortOrder;
        @SerializedName("traffic_weight") public int trafficWeight;
        @SerializedName("ad_units") public List<AdUnit> adUnits;

        /**
         * Only the exact lowercase string "base" counts; a null role is not base.
         */
        public boolean isBase() {
            return "base".equals(probeRole);
        }

        @Override
        public String toString() {
            return "Mediation{"
                    + "mid='" + mid + '\''
                    + ", midVersion='" + midVersion + '\''
                    + ", mediationPlatform='" + mediationPlatform + '\''
                    + ", probeRole='" + probeRole + '\''
                    + ", adType='" + adType + '\''
                    + ", sortOrder=" + sortOrder
                    + ", trafficWeight=" + trafficWeight
                    + ", adUnits=" + adUnits
                    + '}';
        }
    }
}
