/*
 * Sends ad lifecycle, consent, strategy and cache events as tracking calls through one lazily
 * created IGASDK instance, and sends AB exposure events through a second instance that only init
 * creates. Each public track method builds a map of sdk_ fields and hands it to doTrack. doTrack
 * makes sure the main instance exists, adds attribution, country and traffic-group fields, then
 * waits for a device id before doTrackInternal writes the fixed anchors, consent, strategy
 * attribution, experiment assignment and the event fields into a ParamsBuilder and sends it. The
 * setters store strategy, clock, device info and consent in shared fields. Those fields are read
 * when the event is actually sent, not when the track method was called.
 */
package com.garlelio.sdk.ga;

import android.content.Context;

import com.garlelio.sdk.GarleLioConstants;
import com.garlelio.sdk.consent.ConsentSignals;
import com.garlelio.sdk.context.GarleLioContextManager;
import com.garlelio.sdk.device.DeviceInfo;
import com.garlelio.sdk.infra.AmountUtil;
import com.garlelio.sdk.infra.Logger;
import com.garlelio.sdk.infra.ServerTimeClock;
import com.garlelio.sdk.strategy.AdConfigMode;
import com.garlelio.sdk.strategy.AttributionCache;
import com.garlelio.sdk.strategy.ExperimentAssignmentCache;
import com.garlelio.sdk.strategy.StrategyAttribution;
import com.garlelio.sdk.strategy.model.StrategyPackage;
import com.calrivik.log.GASDK2InnerFactory;
import com.calrivik.log.builder.GAConfiguration;
import com.calrivik.log.builder.ParamsBuilder;
import com.calrivik.log.ebarton.EventType;
import com.calrivik.log.logapi.IGASDK;
import com.calrivik.log.manager.GASDKManager;
import com.alritra.component.listener.UniqueIdListener;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Ad 主事件 GA 上报。
 * 所有广告事件统一发往 Ad 项目。
 */
public class GarlelioGAManager {

    private static final String TAG = "GarlelioGAManager";

    /**
     * Project, game and client ids for the AB exposure instance; only init uses them, and
     * trackAbExposure sends AB_EXPOSURE_EVENT through that instance.
     */
    private static final String AB_PROJECT_ID = "20503";
    private static final String AB_GAME_ID = "20503";
    private static final String AB_CLIENT_ID = "AB_1.0.api.20503.adboxx.abtest_entry";
    private static final String AB_EXPOSURE_EVENT = "ab_test_sdk_report_expose";
    /**
     * Key under which doTrackInternal writes the user register timestamp, when the context manager
     * has one.
     */
    private static final String USER_REGISTER_TIMESTAMP_FIELD = "sdk_user_register_ts";

    /**
     * Eagerly created singleton; every caller shares the same instances, device ids and stored
     * strategy and consent values.
     */
    private static final GarlelioGAManager INSTANCE = new GarlelioGAManager();

    /**
     * Application context stored by ensureInitialized before createGaSdk runs, because createGaSdk
     * builds its configuration from this field. doTrackInternal also falls back to it for the
     * package name.
     */
    private Context mContext;
    /**
     * Main instance, published only after it is fully configured; volatile so the unlocked null
     * check in ensureInitialized sees a finished object.
     */
    private volatile IGASDK gasdk;
    /**
     * Stays null until init succeeds in creating it, and trackAbExposure returns false while it is
     * null.
     */
    private volatile IGASDK abTestGasdk;
    /**
     * Guards creation of both instances and the user-id update in syncUserIdToGaSdk, so at most
     * one instance of each kind is created.
     */
    private final Object initializationLock = new Object();

    public interface DeviceIdCallback {
        void onDeviceId(String deviceId);
    }

    /**
     * Filled from the device-info listener in ensureDeviceId. The GAID and OAID callbacks reset
     * their fields to null when the value is reported invalid.
     */
    private volatile String deviceId;
    private volatile String strategyGaid;
    private volatile String strategyOaid;

    // 服务端时钟，用于上报时间戳
    private ServerTimeClock serverTimeClock;
    // 本地设备维度
    private DeviceInfo garlelioDeviceInfo;
    // 当前策略快照
    private volatile StrategyPackage strategy;

    // CMP 同意状态
    private String consentStatus;
    /**
     * Also the default source used by the one-argument consent methods.
     */
    private volatile String consentSource;
    /**
     * Its wireValue is written into every main-instance event as sdk_ad_config_mode; RELEASE
     * applies until init or setConfigMode changes it.
     */
    private volatile AdConfigMode configMode = AdConfigMode.RELEASE;

    /**
     * Appended to both main events and AB exposure events, as an empty string when the context
     * manager has no app id.
     */
    private static final String GARLELIO_APP_ID_FIELD = "sdk_garlelio_app_id";

    private GarlelioGAManager() {}

    public static GarlelioGAManager getInstance() {
        return INSTANCE;
    }

    /**
     * Stores the mode first, so the mode changes even if initialization then fails. It creates the
     * main instance, then the AB instance once. A failed AB creation is only logged, and the next
     * init call tries again. Calls after both instances exist only update configMode.
     */
    @SuppressWarnings("WeakerAccess")
    public void init(Context context, AdConfigMode mode) {
        configMode = mode;
        // The AB instance has to come second, because createGaSdk reads mContext, which
        // ensureInitialized sets.
        if (!ensureInitialized(context)) {
            return;
        }
        synchronized (initializationLock) {
            if (abTestGasdk != null) {
                return;
            }
            try {
                abTestGasdk = createGaSdk(AB_GAME_ID, AB_PROJECT_ID, AB_CLIENT_ID);
            } catch (Exception e) {
                Logger.e(TAG, "Failed to initialize AB GA SDK", e);
            }
        }
    }

    public void setConfigMode(AdConfigMode mode) {
        this.configMode = mode;
    }

    /**
     * @return true 表示 GA 已就绪，可继续上报；false 表示失败且不应继续发 track
     */
    @SuppressWarnings("WeakerAccess")
    public boolean ensureInitialized(Context context) {
        if (gasdk != null) {
            return true;
        }
        synchronized (initializationLock) {
            if (gasdk != null) {
                return true;
            }
            try {
                // Resolution order is the argument, then the context manager's application
                // context, then the one held by GASDKManager. doTrack passes null, so it relies on
                // the last two.
                Context resolvedContext = context != null ? context : GarleLioContextManager.getInstance().getApplicationContext();
                if (resolvedContext == null) {
                    resolvedContext = GASDKManager.getInstance().getContext();
                }
                // Reduced to the application context, so an Activity passed in is not kept in
                // mContext.
                resolvedContext = resolvedContext != null ? resolvedContext.getApplicationContext() : null;
                if (resolvedContext == null) {
                    return false;
                }

                // The context manager must be initialized before the user-id lookup below reads
                // from it.
                GarleLioContextManager.getInstance().init(resolvedContext);
                mContext = resolvedContext;

                IGASDK sdk = createGaSdk(
                        "20691",
                        "20691",
                        "Android_5.0_tyGuest,tyAccount.alipay.0-hall20691.garlelio.adboxpt");
                String userId = GarleLioContextManager.getInstance().getUserId();
                // A missing or empty user id is reported as "0"; syncUserIdToGaSdk applies the
                // same rule when the id changes later.
                sdk.setUserId(userId == null || userId.isEmpty() ? "0" : userId);
                // Published only after setUserId, so threads that pass the unlocked check never
                // see an instance without a user id.
                gasdk = sdk;
                // The callback is empty; the call only starts the device-id lookup early, so later
                // events can build their uid without waiting.
                ensureDeviceId(id -> {
                    // 预热 deviceId，供 uid 拼接
                });
                Logger.i(TAG, "Ad GA SDK initialized");
                return true;
            } catch (Exception e) {
                Logger.e(TAG, "Failed to initialize ad GA SDK", e);
                return false;
            }
        }
    }

    /**
     * Every instance gets userAgreePrivacy before it is returned, so callers never track through
     * an instance that has not received that call. mContext must already be set.
     */
    private IGASDK createGaSdk(String gameId, String projectId, String clientId) {
        GAConfiguration cfg = new GAConfiguration.Builder()
                .withContext(mContext)
                .withProjectId(projectId)
                .withGameId(gameId)
                .withClientId(clientId)
                .withBaseUrl(GarleLioConstants.GA_BASE_URL)
                .build();
        IGASDK sdk = GASDK2InnerFactory.createGASDK(cfg);
        sdk.userAgreePrivacy();
        return sdk;
    }

    /**
     * Call after the signed-in user changes; before the main instance exists this does nothing.
     */
    @SuppressWarnings("WeakerAccess")
    public void syncUserIdToGaSdk() {
        synchronized (initializationLock) {
            if (gasdk == null) {
                return;
            }
            String userId = GarleLioContextManager.getInstance().getUserId();
            gasdk.setUserId(userId == null || userId.isEmpty() ? "0" : userId);
        }
    }

    /**
     * Sends through the AB instance only and does not call ensureInitialized, so it depends on
     * init having run. The caller's params go in first and the app id after them. Returns true
     * once the track call is made.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean trackAbExposure(String externalUserId, Map<String, String> params) {
        IGASDK sdk = abTestGasdk;
        if (sdk == null) {
            Logger.w(TAG, "AB exposure skipped: GA SDK is not initialized");
            return false;
        }
        ParamsBuilder pb = ParamsBuilder.newInstance();
        pb.append(params);
        appendAlways(pb, GARLELIO_APP_ID_FIELD, GarleLioContextManager.getInstance().getAppId());
        // Locking on the instance keeps each setUserId and its track together. Two exposures for
        // different users cannot interleave and be sent under the wrong id.
        synchronized (sdk) {
            // A null, empty or whitespace-only id becomes "0"; other ids are used untrimmed.
            sdk.setUserId(externalUserId == null || externalUserId.trim().isEmpty() ? "0" : externalUserId);
            sdk.track(EventType.TRACK, AB_EXPOSURE_EVENT, pb);
        }
        return true;
    }

    /**
     * 确保已获取到 deviceId，用于 uid 拼接。在 init 之后建议先调此方法预热。
     */
    public void ensureDeviceId(DeviceIdCallback callback) {
        String did = deviceId;
        if (did != null && !did.isEmpty()) {
            callback.onDeviceId(did);
            return;
        }
        com.alritra.component.device.DeviceInfo.getInstance().getDeviceId(new UniqueIdListener() {
            @Override
            public void onDeviceId(String id) {
                // Stored before the callback runs, so buildGarlelioUid inside a deferred
                // doTrackInternal already sees this id. An empty id is stored but does not count
                // as cached on the next call.
                deviceId = id;
                callback.onDeviceId(id);
            }

            @Override
            public void onGAID(boolean valid, String gaid) {
                // Only recorded for the strategy-identity getters; neither id calls the event
                // callback.
                strategyGaid = valid ? gaid : null;
            }

            @Override
            public void onOAIDAvalid(boolean valid, String oaid, String vendorname, String vendorversion) {
                strategyOaid = valid ? oaid : null;
            }
        });
    }

    /**
     * Priority is device id, then GAID, then OAID, each filtered by validStrategyId. Each field is
     * read afresh, so use strategyDeviceIdentity when the value and its type label must come from
     * the same reads.
     */
    public String getCachedDeviceId() {
        if (validStrategyId(deviceId)) return deviceId;
        if (validStrategyId(strategyGaid)) return strategyGaid;
        if (validStrategyId(strategyOaid)) return strategyOaid;
        return null;
    }

    /**
     * Returns {value, type} with type "dvid", "gaid" or "oaid", from one read of each field.
     * Returns {null, null} when none passes validStrategyId.
     */
    public String[] strategyDeviceIdentity() {
        String did = deviceId;
        String gaid = strategyGaid;
        String oaid = strategyOaid;
        if (validStrategyId(did)) return new String[]{ did, "dvid" };
        if (validStrategyId(gaid)) return new String[]{ gaid, "gaid" };
        if (validStrategyId(oaid)) return new String[]{ oaid, "oaid" };
        return new String[]{ null, null };
    }

    public String getCachedDeviceIdType() {
        if (validStrategyId(deviceId)) return "dvid";
        if (validStrategyId(strategyGaid)) return "gaid";
        if (validStrategyId(strategyOaid)) return "oaid";
        return null;
    }

    /**
     * Rejects null, blank, "unknown" and "null" in any case, anything starting with "default_",
     * and "-1". It also rejects values that are only zeros once the dashes are removed:
     * "00000000-0000-0000-0000-000000000000" becomes a string of 32 zeros and fails. A value like
     * "a1b2-c3" passes.
     */
    private static boolean validStrategyId(String value) {
        if (value == null) return false;
        String trimmed = value.trim();
        if (trimmed.isEmpty()) return false;
        String lower = trimmed.toLowerCase(Locale.ROOT);
        return !trimmed.equalsIgnoreCase("unknown")
                && !trimmed.equalsIgnoreCase("null")
                && !lower.startsWith("default_")
                && !"-1".equals(trimmed)
                && !trimmed.replace("-", "").matches("0+");
    }

    /**
     * Read by correctedServerTimeMs when an event is sent; while it is null, sdk_server_ingest_ts
     * is -1.
     */
    public void setServerTimeClock(ServerTimeClock clock) {
        this.serverTimeClock = clock;
    }

    /**
     * When set, it supplies package name, app version and install time. When null, the package
     * name comes from mContext.
     */
    public void setGarlelioDeviceInfo(DeviceInfo info) {
        this.garlelioDeviceInfo = info;
    }

    /**
     * doTrack reads it for country and traffic groups, and doTrackInternal reads it again later
     * for attribution, so a change in between can mix two strategies in one event.
     */
    public void setStrategy(StrategyPackage strategy) {
        this.strategy = strategy;
    }

    /**
     * Written into every main-instance event as sdk_consent_status, as an empty string while
     * unset.
     */
    public void setConsentStatus(String consentStatus) {
        this.consentStatus = consentStatus;
    }

    /**
     * Also written into every event as sdk_consent_source, before the event's own fields.
     */
    public void setConsentSource(String source) {
        this.consentSource = source;
    }

    // ==================== SDK 初始化事件 ====================

    @SuppressWarnings("WeakerAccess")
    public void trackAdSdkInit(long initCostMs, String mediationPlatform, String strategySource,
                               long ramMb, String webViewVersion, String playServicesVersion) {
        // Null platform or source leaves the key out. RAM of 0 or less becomes "", e.g. 0 MB is
        // sent as "" and 3072 as "3072".
        Map<String, Object> p = new HashMap<>();
        p.put("sdk_init_cost", initCostMs);
        if (mediationPlatform != null) p.put("sdk_mediation_platform", mediationPlatform);
        if (strategySource != null) p.put("sdk_sid", strategySource);
        p.put("sdk_ram", ramMb > 0 ? String.valueOf(ramMb) : "");
        p.put("sdk_webview_version", webViewVersion != null ? webViewVersion : "");
        p.put("sdk_play_service_version", playServicesVersion != null ? playServicesVersion : "");
        doTrack("ad_sdk_init", false, p);
    }

    @SuppressWarnings("WeakerAccess")
    public void trackAdSdkInitError(int errorCode, String errorMessage, String mediationPlatform, long initCostMs) {
        // The code is sent as a string. A null message is kept in the map but dropped by
        // doTrackInternal, so the key is absent.
        Map<String, Object> p = new HashMap<>();
        p.put("sdk_error_code", String.valueOf(errorCode));
        p.put("sdk_error_message", errorMessage);
        if (mediationPlatform != null) p.put("sdk_mediation_platform", mediationPlatform);
        p.put("sdk_init_cost", initCostMs);
        doTrack("ad_sdk_init_error", false, p);
    }

    // ==================== 身份事件 ====================

    @SuppressWarnings("WeakerAccess")
    public void trackIdentityMerge() {
        // No fields of its own; doTrack turns the null map into an empty one before adding
        // attribution.
        doTrack("identity_merge", false, null);
    }

    // ==================== 隐私事件 ====================

    @SuppressWarnings("WeakerAccess")
    public void trackPrivacyEvent(String eventName, Map<String, Object> params) {
        // The event name comes from the caller, and the params are copied in doTrack, so the
        // caller's map is not changed.
        doTrack(eventName, false, params);
    }

    // ==================== Consent 事件 ====================

    @SuppressWarnings("WeakerAccess")
    public void trackConsentResolved(String consentString) {
        // Uses whatever source setConsentSource last stored, possibly null.
        trackConsentResolved(consentString, consentSource);
    }

    @SuppressWarnings("WeakerAccess")
    public void trackConsentResolved(String consentString, String source) {
        // The consent string is expected to be a JSON object holding IABTCF_PurposeConsents and
        // IABTCF_TCString. A null or empty string is parsed as "{}" so both values are read as "".
        // Text that is not JSON throws, and sdk_ump_purpose_consents becomes "". The raw string is
        // always sent unchanged as sdk_consent_string_meta.
        Map<String, Object> p = new HashMap<>();
        p.put("sdk_consent_string_meta", consentString != null ? consentString : "");
        try {
            JSONObject json = new JSONObject(consentString != null && !consentString.isEmpty() ? consentString : "{}");
            p.put("sdk_ump_purpose_consents", ConsentSignals.purposeConsents(json.optString("IABTCF_PurposeConsents", ""),
                    json.optString("IABTCF_TCString", "")));
        } catch (Exception e) {
            p.put("sdk_ump_purpose_consents", "");
        }
        // doTrackInternal also appends the stored consentSource under this same key, ahead of the
        // event's own fields.
        if (source != null) p.put("sdk_consent_source", source);
        doTrack("consent_resolved", false, p);
    }

    @SuppressWarnings("WeakerAccess")
    public void trackConsentChanged(String consentString) {
        trackConsentChanged(consentString, consentSource);
    }

    @SuppressWarnings("WeakerAccess")
    public void trackConsentChanged(String consentString, String source) {
        // Same field building as trackConsentResolved; only the event name differs.
        Map<String, Object> p = new HashMap<>();
        p.put("sdk_consent_string_meta", consentString != null ? consentString : "");
        try {
            JSONObject json = new JSONObject(consentString != null && !consentString.isEmpty() ? consentString : "{}");
            p.put("sdk_ump_purpose_consents", ConsentSignals.purposeConsents(json.optString("IABTCF_PurposeConsents", ""),
                    json.optString("IABTCF_TCString", "")));
        } catch (Exception e) {
            p.put("sdk_ump_purpose_consents", "");
        }
        if (source != null) p.put("sdk_consent_source", source);
        doTrack("consent_changed", false, p);
    }

    // ==================== AdConfig/Strategy 事件 ====================

    @SuppressWarnings("WeakerAccess")
    public void trackAdConfigUpdateError(String errorCode, String errorMessage) {
        // Both values go in as given; a null code or message is later dropped rather than sent as
        // "".
        Map<String, Object> p = new HashMap<>();
        p.put("sdk_error_code", errorCode);
        p.put("sdk_error_message", errorMessage);
        doTrack("ad_config_update_error", false, p);
    }

    /**
     * 策略刷新汇总
     * - 字段：sid / sdk_strategy_version / sdk_strategy_fetch_cost / sdk_strategy_changed
     * - 同时附带 delta 对照（previous_sid / previous_strategy_version）
     * - trackType=true：展示/策略类事件，sid 自动由 doTrack 注入，本方法仅补 delta
     */
    @SuppressWarnings("WeakerAccess")
    public void trackAdStrategyUpdated(String userId, StrategyPackage newStrategy,
                                       StrategyPackage oldStrategy, long fetchCostMs, boolean changed) {
        // A null new strategy gives no attribution, so the map starts empty. The previous sid and
        // version are added only when the old strategy has non-empty values.
        StrategyAttribution attr = StrategyAttribution.fromStrategy(newStrategy);
        StrategyAttribution oldAttr = StrategyAttribution.fromStrategy(oldStrategy);
        Map<String, Object> p = attr != null ? attr.toStrategyEventParams() : new HashMap<String, Object>();
        p.put("user_id", userId);
        // Negative costs are clamped, e.g. -5 ms is sent as 0 and 120 ms as 120.
        p.put("sdk_strategy_fetch_cost", Math.max(0L, fetchCostMs));
        p.put("sdk_strategy_changed", changed);
        p.put("sdk_schema_version", "4.3");
        if (oldAttr != null && oldAttr.sid != null && !oldAttr.sid.isEmpty()) {
            p.put("sdk_previous_sid", oldAttr.sid);
        }
        if (oldAttr != null && oldAttr.strategyVersion != null && !oldAttr.strategyVersion.isEmpty()) {
            p.put("sdk_previous_strategy_version", oldAttr.strategyVersion);
        }
        doTrack("ad_strategy_updated", true, p);
    }

    // ==================== Preload 事件 ====================

    @SuppressWarnings("WeakerAccess")
    public void trackPreload(String eventName, Map<String, Object> props) {
        // props must not be null, because the HashMap copy constructor throws on null.
        doTrack(eventName, true, new HashMap<>(props));
    }

    // ==================== Show 闭环：ad_to_show / show_blocked / ad_shown ====================

    @SuppressWarnings("WeakerAccess")
    public void trackAdToShow(String adType, String sceneId) {
        // Builds the minimal context with an empty request id and passes it to the map overload.
        Map<String, Object> p = new HashMap<>();
        p.put("sdk_ad_type", adType);
        p.put("sdk_scene_id", sceneId);
        p.put("sdk_ad_request_id", "");
        trackAdToShow(p);
    }

    @SuppressWarnings("WeakerAccess")
    public void trackAdToShow(Map<String, Object> sdkCtx) {
        // Any caller-supplied show id is overwritten with "", because no show has happened yet.
        Map<String, Object> p = new HashMap<>(sdkCtx);
        p.put("sdk_ad_show_id", "");
        doTrack("proj_ad_to_show", true, p);
    }

    @SuppressWarnings("WeakerAccess")
    public void trackShowBlocked(String adType, String sceneId, int reasonCode, String reasonMessage, boolean throttle) {
        Map<String, Object> p = new HashMap<>();
        p.put("sdk_ad_type", adType);
        p.put("sdk_scene_id", sceneId);
        p.put("sdk_ad_request_id", "");
        trackShowBlocked(p, reasonCode, reasonMessage, throttle);
    }

    @SuppressWarnings("WeakerAccess")
    public void trackShowBlocked(Map<String, Object> sdkCtx, int reasonCode, String reasonMessage, boolean throttle) {
        // A blocked show is reported as ad_show_failed with an empty show id, secondary code 0 and
        // no secondary message. With throttle set, ad_show_throttled is also sent with the
        // original context, which carries no error fields.
        trackAdShowFailed(sdkCtx, "", reasonCode, reasonMessage, 0, null);
        if (throttle) doTrack("ad_show_throttled", true, sdkCtx);
    }

    @SuppressWarnings("WeakerAccess")
    public void trackAdRequested(Map<String, Object> sdkCtx, String adRequestId) {
        // The preload id defaults to "" only when the key is missing; a key present with a null
        // value stays null and is then dropped at send time.
        Map<String, Object> p = new HashMap<>(sdkCtx);
        p.put("sdk_ad_request_id", adRequestId);
        if (!p.containsKey("sdk_preload_id")) {
            p.put("sdk_preload_id", "");
        }
        p.put("sdk_ad_show_id", "");
        p.put("lib_type", "android");
        doTrack("ad_requested", true, p);
    }

    @SuppressWarnings("WeakerAccess")
    public void trackAdFilled(Map<String, Object> sdkCtx, String adRequestId, long duration, String network,
                              String creativeId, String mediaId, String adxAdId, String registerKey,
                              double revenue, double precision, String currency) {
        // The revenue is turned into sdk_estimated_ecpm through AmountUtil. Precision is truncated
        // and kept only in 0..3, and a blank currency becomes "USD".
        Map<String, Object> p = new HashMap<>(sdkCtx);
        p.put("sdk_ad_request_id", adRequestId);
        if (!p.containsKey("sdk_preload_id")) {
            p.put("sdk_preload_id", "");
        }
        p.put("sdk_ad_show_id", "");
        p.put("sdk_duration", duration);
        p.put("sdk_secondary_network", network != null ? network : "");
        p.put("sdk_creative_id", creativeId != null ? creativeId : "");
        appendCreativePlacementParams(p, mediaId, adxAdId, registerKey);
        p.put("sdk_estimated_ecpm", estimatedEcpmFromRevenue(revenue));
        p.put("sdk_precision", formatPrecision(precision));
        p.put("sdk_currency", normalizeCurrency(currency));
        doTrack("ad_filled", true, p);
    }

    @SuppressWarnings("WeakerAccess")
    public void trackAdFillFailed(Map<String, Object> sdkCtx, String adRequestId, int errorCode,
                                  String errorMessage, long duration,
                                  int secondaryErrorCode, String secondaryErrorMessage) {
        // The error code is mapped through GarleLioConstants.fillFailedReason, not sent raw.
        Map<String, Object> p = new HashMap<>(sdkCtx);
        p.put("sdk_ad_request_id", adRequestId);
        if (!p.containsKey("sdk_preload_id")) {
            p.put("sdk_preload_id", "");
        }
        p.put("sdk_ad_show_id", "");
        p.put("sdk_error_code", GarleLioConstants.fillFailedReason(errorCode));
        p.put("sdk_error_message", errorMessage);
        p.put("sdk_duration", duration);
        // The secondary code is written under two keys with the same value. The message is written
        // to both only when it is non-null.
        p.put("sdk_network_error_code", String.valueOf(secondaryErrorCode));
        p.put("sdk_secondary_error_code", String.valueOf(secondaryErrorCode));
        if (secondaryErrorMessage != null) {
            p.put("sdk_network_error_message", secondaryErrorMessage);
            p.put("sdk_secondary_error_message", secondaryErrorMessage);
        }
        doTrack("ad_fill_failed", true, p);
    }

    @SuppressWarnings("WeakerAccess")
    public void trackAdIsReady(Map<String, Object> sdkCtx, boolean ready, String adRequestId,
                               String notReadyReason, double estimatedEcpm) {
        // A null request id becomes "". sdk_not_ready_reason is added only when ready is false and
        // a reason is given.
        Map<String, Object> p = new HashMap<>(sdkCtx);
        p.put("sdk_ready_status", ready ? "ready" : "not_ready");
        p.put("sdk_ad_request_id", adRequestId != null ? adRequestId : "");
        p.put("sdk_ad_show_id", "");
        // The passed value goes through the same revenueToEcpm conversion as revenue in
        // trackAdFilled.
        p.put("sdk_estimated_ecpm", estimatedEcpmFromRevenue(estimatedEcpm));
        if (!ready && notReadyReason != null) {
            p.put("sdk_not_ready_reason", notReadyReason);
        }
        doTrack("ad_is_ready", true, p);
    }

    @SuppressWarnings("WeakerAccess")
    public void trackAdShown(Map<String, Object> sdkCtx, String adShowId,
                             String mediaId, String adxAdId, String registerKey) {
        // The placement fields overwrite any from the context. The show source and estimated eCPM
        // are filled in only when the context lacks them.
        Map<String, Object> p = new HashMap<>(sdkCtx);
        p.put("sdk_ad_show_id", adShowId);
        appendCreativePlacementParams(p, mediaId, adxAdId, registerKey);
        ensureShowSource(p);
        ensureEstimatedEcpm(p);
        doTrack("ad_shown", true, p);
    }

    @SuppressWarnings("WeakerAccess")
    public void trackAdShowFailed(Map<String, Object> sdkCtx, String adShowId, int errorCode,
                                  String errorMessage, int secondaryErrorCode, String secondaryErrorMessage) {
        // The show source and eCPM defaults are set before the error fields; the error code is
        // sent as a string.
        Map<String, Object> p = new HashMap<>(sdkCtx);
        p.put("sdk_ad_show_id", adShowId);
        ensureShowSource(p);
        ensureEstimatedEcpm(p);
        p.put("sdk_error_code", String.valueOf(errorCode));
        p.put("sdk_error_message", errorMessage);
        p.put("sdk_secondary_error_code", String.valueOf(secondaryErrorCode));
        if (secondaryErrorMessage != null) {
            p.put("sdk_secondary_error_message", secondaryErrorMessage);
        }
        doTrack("ad_show_failed", true, p);
    }

    @SuppressWarnings("WeakerAccess")
    public void trackLocalShowFailed(Map<String, Object> sdkCtx, String adShowId, String errorCode,
                                     String errorMessage, Integer showDuration) {
        // Unlike trackAdShowFailed, the error code is taken as a string and no eCPM default is
        // added. It still uses the ad_show_failed event name.
        Map<String, Object> p = new HashMap<>(sdkCtx);
        p.put("sdk_ad_show_id", adShowId);
        p.put("sdk_error_code", errorCode);
        p.put("sdk_error_message", errorMessage);
        if (showDuration != null) {
            // Added only when a duration is given; null leaves the key out.
            p.put("sdk_show_timeout", showDuration);
        }
        ensureShowSource(p);
        // Set after ensureShowSource, so a missing request id still produces "realtime".
        if (!p.containsKey("sdk_ad_request_id")) {
            p.put("sdk_ad_request_id", "");
        }
        doTrack("ad_show_failed", true, p);
    }

    // ==================== 广告收益 ====================

    @SuppressWarnings("WeakerAccess")
    public void trackAdRevenue(Map<String, Object> sdkCtx, String adShowId, double revenue,
                               String currency, double precision, String network, String creativeId,
                               String mediaId, String adxAdId, String registerKey) {
        // Field building is split into a static method so it can be called without the singleton.
        doTrack("ad_revenue", true, buildAdRevenueParams(sdkCtx, adShowId, revenue, currency, precision,
                network, creativeId, mediaId, adxAdId, registerKey));
    }

    @SuppressWarnings("WeakerAccess")
    public void trackAdRevenueForwardFired(String target, String eventId, String eventName,
                                           String forwardApi, String status, String forwardVersion,
                                           String adShowId, double revenue, String adType,
                                           int fieldCount) {
        // All field building is done in buildAdRevenueForwardFiredParams.
        doTrack("ad_revenue_forward_fired", true, buildAdRevenueForwardFiredParams(
                target, eventId, eventName, forwardApi, status, forwardVersion,
                adShowId, revenue, adType, fieldCount));
    }

    static Map<String, Object> buildAdRevenueForwardFiredParams(String target, String eventId,
                                                                String eventName, String forwardApi,
                                                                String status, String forwardVersion,
                                                                String adShowId, double revenue,
                                                                String adType, int fieldCount) {
        // The event id is included only when it is non-empty. Revenue goes through
        // AmountUtil.nonNegative, and a negative field count is clamped to 0.
        Map<String, Object> p = new HashMap<>();
        p.put("sdk_target", target);
        if (eventId != null && !eventId.isEmpty()) {
            p.put("sdk_event_id", eventId);
        }
        p.put("sdk_event_name", eventName != null ? eventName : "");
        p.put("sdk_forward_api", forwardApi);
        p.put("sdk_status", status);
        p.put("sdk_revenue_forward_version", forwardVersion != null ? forwardVersion : "");
        p.put("sdk_ad_show_id", adShowId);
        p.put("sdk_revenue", AmountUtil.nonNegative(revenue));
        p.put("sdk_ad_type", adType);
        p.put("sdk_field_count", Math.max(0, fieldCount));
        return p;
    }

    static Map<String, Object> buildAdRevenueParams(Map<String, Object> sdkCtx, String adShowId,
                                                    double revenue, String currency, double precision,
                                                    String network, String creativeId, String mediaId,
                                                    String adxAdId, String registerKey) {
        // The revenue stage is always "estimated". A null network leaves sdk_secondary_network
        // out, whereas trackAdFilled writes "".
        Map<String, Object> p = new HashMap<>(sdkCtx);
        p.put("sdk_ad_show_id", adShowId);
        p.put("sdk_revenue", AmountUtil.nonNegative(revenue));
        p.put("sdk_currency", normalizeCurrency(currency));
        p.put("sdk_precision", formatPrecision(precision));
        p.put("sdk_revenue_stage", "estimated");
        if (network != null) p.put("sdk_secondary_network", network);
        p.put("sdk_creative_id", creativeId != null ? creativeId : "");
        appendCreativePlacementParams(p, mediaId, adxAdId, registerKey);
        // Prefers adxAdId and falls back to registerKey, then "". For example, adxAdId "" with
        // registerKey "k1" gives "k1".
        p.put("sdk_placement", firstNonEmpty(adxAdId, registerKey));
        p.put("sdk_estimated_ecpm", estimatedEcpmFromRevenue(revenue));
        return p;
    }

    // ==================== 广告交互 ====================

    @SuppressWarnings("WeakerAccess")
    public void trackAdClicked(Map<String, Object> sdkCtx, String adShowId,
                               String mediaId, String adxAdId, String registerKey) {
        // Same placement fields as the shown event; no show source or eCPM defaults are added.
        Map<String, Object> p = new HashMap<>(sdkCtx);
        p.put("sdk_ad_show_id", adShowId);
        appendCreativePlacementParams(p, mediaId, adxAdId, registerKey);
        doTrack("ad_clicked", true, p);
    }

    /**
     * Each null id becomes "", and all three keys are always written, replacing any values already
     * in the map.
     */
    static void appendCreativePlacementParams(Map<String, Object> params, String mediaId,
                                              String adxAdId, String registerKey) {
        params.put("sdk_ad_review_creative_id", mediaId != null ? mediaId : "");
        params.put("sdk_network_placement", adxAdId != null ? adxAdId : "");
        params.put("sdk_max_placement", registerKey != null ? registerKey : "");
    }

    @SuppressWarnings("WeakerAccess")
    public void trackAdRewardGranted(Map<String, Object> sdkCtx, String adShowId,
                                     String rewardType, int rewardAmount) {
        // An empty reward type is left out. An amount of 0 or less is left out, e.g. 0 sends no
        // amount but 5 sends 5.
        Map<String, Object> p = new HashMap<>(sdkCtx);
        p.put("sdk_ad_show_id", adShowId);
        if (rewardType != null && !rewardType.isEmpty()) p.put("sdk_reward_label", rewardType);
        if (rewardAmount > 0) p.put("sdk_reward_amount", rewardAmount);
        doTrack("ad_reward_granted", true, p);
    }

    @SuppressWarnings("WeakerAccess")
    public void trackAdClosed(Map<String, Object> sdkCtx, String adShowId, long duration) {
        // The duration is sent as given; no clamping happens here.
        Map<String, Object> p = new HashMap<>(sdkCtx);
        p.put("sdk_ad_show_id", adShowId);
        p.put("sdk_duration", duration);
        doTrack("ad_closed", true, p);
    }

    // ==================== Cache & Refill Diagnostics ====================

    @SuppressWarnings("WeakerAccess")
    public void trackCacheEvicted(String adUnitId, String adType, String reason) {
        // Delegates with no mediation or placement ids, so those keys are left out.
        trackCacheEvicted(adUnitId, adType, reason, null, null);
    }

    @SuppressWarnings("WeakerAccess")
    public void trackCacheEvicted(String adUnitId, String adType, String reason, String mid, String pid) {
        // Null ids are left out. The reason is always put, but a null reason is dropped at send
        // time.
        Map<String, Object> p = new HashMap<>();
        if (adUnitId != null) p.put("sdk_ad_unit_id", adUnitId);
        if (adType != null) p.put("sdk_ad_type", adType);
        if (mid != null) p.put("sdk_mid", mid);
        if (pid != null) p.put("sdk_pid", pid);
        p.put("sdk_evict_reason", reason);
        doTrack("cache_evicted", true, p);
    }

    @SuppressWarnings("WeakerAccess")
    public void trackCacheReplaced(Map<String, Object> sdkCtx) {
        // Copied so that doTrack and later sends never share the caller's map.
        doTrack("cache_replaced", true, new HashMap<>(sdkCtx));
    }

    @SuppressWarnings("WeakerAccess")
    public void trackLoadDecision(Map<String, Object> sdkCtx) {
        // The context is sent as is, copied, under the garlelio_load_decision event name.
        doTrack("garlelio_load_decision", true, new HashMap<>(sdkCtx));
    }

    @SuppressWarnings("WeakerAccess")
    public void trackCacheEvicted(Map<String, Object> sdkCtx, String reason, int cacheSizeAfter) {
        // Shares the cache_evicted event name with the id-based overloads; the diag version "1"
        // and cache count tell this variant apart.
        Map<String, Object> p = new HashMap<>(sdkCtx);
        p.put("sdk_refill_diag_version", "1");
        p.put("sdk_evict_reason", reason);
        p.put("sdk_cache_count_after", cacheSizeAfter);
        doTrack("cache_evicted", true, p);
    }

    // ==================== 核心上报逻辑 ====================

    private void doTrack(String eventName, boolean isProjEvent, Map<String, Object> sdkProps) {
        // Passes null, so the context comes from the context manager or GASDKManager. If no
        // instance can be created, the event is dropped and not queued.
        if (!ensureInitialized(null)) {
            Logger.w(TAG, "GA SDK unavailable, event dropped: " + eventName);
            return;
        }
        // The attribution snapshot is keyed by the current project and user id. Its media source
        // and campaign overwrite any caller values under the same keys.
        AttributionCache.Snapshot attr = AttributionCache.getInstance().snapshot(
                GarleLioContextManager.getInstance().getProjectId(),
                GarleLioContextManager.getInstance().getUserId());
        Map<String, Object> props = sdkProps == null ? new HashMap<String, Object>() : new HashMap<>(sdkProps);
        props.put("media_source", attr.mediaSource);
        props.put("af_campaign", attr.afCampaign);
        StrategyPackage snapshot = strategy;
        // sdk_country is "" while no strategy is stored.
        props.put("sdk_country", snapshot != null ? snapshot.countryForEvent() : "");
        // Any caller-supplied traffic group ids are removed, so only the stored strategy's value
        // is sent, and it is left out when that value is null.
        props.remove("sdk_traffic_group_ids");
        String trafficGroupIds = snapshot != null ? snapshot.trafficGroupIdsForEvent() : null;
        if (trafficGroupIds != null) {
            props.put("sdk_traffic_group_ids", trafficGroupIds);
        }
        final Map<String, Object> finalAttrs = props;
        // Sending is deferred until a device id is known, so buildGarlelioUid can append it. With a
        // cached id the callback runs synchronously on this thread; otherwise it runs whenever the
        // device-id listener fires.
        ensureDeviceId(did -> doTrackInternal(eventName, isProjEvent, finalAttrs));
    }

    /**
     * Fields are appended in a fixed order: anchors, consent, config mode, strategy attribution
     * for events where isProjEvent is true, device info, timestamps, the event's own fields,
     * experiment assignment, register time and app id. Because it can run later on the listener's
     * thread, strategy, consent and device info are the values current at that moment.
     */
    private void doTrackInternal(String eventName, boolean isProjEvent, Map<String, Object> sdkProps) {
        if (gasdk == null) return;
        ParamsBuilder pb = ParamsBuilder.newInstance();

        // 稳定锚点
        appendIfNotNull(pb, "sdk_anonymous_id", GarleLioContextManager.getInstance().getAnonymousId());
        // The uid is written even when it cannot be built, as "".
        appendAlways(pb, "sdk_garlelio_uid", buildGarlelioUid());
        appendAlways(pb, "sdk_proj_project_id", projectIdForEvent());
        pb.append("sdk_bundle_id", "");
        DeviceInfo info = garlelioDeviceInfo;
        // Falls back to mContext, which is non-null here because gasdk is only set after mContext.
        appendIfNotNull(pb, "sdk_package_name", info != null ? info.packageName : mContext.getPackageName());

        // CMP 同意状态
        appendAlways(pb, "sdk_consent_status", consentStatus);
        appendAlways(pb, "sdk_consent_source", consentSource);
        appendAlways(pb, "sdk_ad_config_mode", configMode.wireValue());

        // Proj 事件：session + 归因
        if (isProjEvent) {
            // The session id is left out when it is null or empty. The five attribution fields are
            // written as "" when the stored strategy yields no attribution.
            appendIfNotNull(pb, "sdk_ad_session_id", GarleLioContextManager.getInstance().getAdSessionId());
            StrategyPackage s = strategy;
            StrategyAttribution sa = StrategyAttribution.fromStrategy(s);
            appendAlways(pb, "sdk_sid", sa != null ? sa.sid : null);
            appendAlways(pb, "sdk_strategy_source", sa != null ? sa.source : null);
            appendAlways(pb, "sdk_strategy_version", sa != null ? sa.strategyVersion : null);
            appendAlways(pb, "sdk_ad_config_version", sa != null ? sa.adConfigVersion : null);
            appendAlways(pb, "sdk_segment", sa != null ? sa.segment : null);
        }

        // 本地 device info
        if (info != null) {
            appendIfNotNull(pb, "sdk_app_version", info.appVersion);
            pb.append("sdk_c_tdk_version", "1.4.2");
            if (info.installTs > 0) {
                pb.append("sdk_install_ts", String.valueOf(info.installTs));
            }
        } else {
            pb.append("sdk_c_tdk_version", "1.4.2");
        }
        // -1 when no clock has been set.
        pb.append("sdk_server_ingest_ts", String.valueOf(correctedServerTimeMs()));
        pb.append("sdk_schema_version", "4.3");

        // 业务属性：跳过 null 值；Proj 事件的实验字段由下方统一填充
        if (sdkProps != null) {
            for (Map.Entry<String, Object> e : sdkProps.entrySet()) {
                // Null values are skipped entirely, so a key mapped to null is never sent as
                // "null".
                if (e.getValue() == null) continue;
                // Caller experiment fields are skipped so the assignment cache below is the only
                // source for these events.
                if (isProjEvent && isExperimentField(e.getKey())) continue;
                pb.append(e.getKey(), String.valueOf(e.getValue()));
            }
        }

        if (isProjEvent) {
            // Read at send time and written even when empty, so every event where isProjEvent is
            // true carries both keys.
            ExperimentAssignmentCache.Snapshot assignment = currentExperimentAssignment();
            appendAlways(pb, "sdk_experiment_id", assignment.experimentId);
            appendAlways(pb, "sdk_variant", assignment.variant);
        }
        Long userRegisterTimestamp = GarleLioContextManager.getInstance().getUserRegisterTimestamp();
        if (userRegisterTimestamp != null) {
            pb.append(USER_REGISTER_TIMESTAMP_FIELD, String.valueOf(userRegisterTimestamp));
        }
        appendAlways(pb, GARLELIO_APP_ID_FIELD, GarleLioContextManager.getInstance().getAppId());

        // Uses the two-argument track, unlike the AB path, which passes EventType.TRACK.
        gasdk.track(eventName, pb);
        Logger.d(TAG, "Tracked: " + eventName);
    }

    /**
     * Package-private static hook around the assignment cache, called once per send.
     */
    static ExperimentAssignmentCache.Snapshot currentExperimentAssignment() {
        return ExperimentAssignmentCache.getInstance().current();
    }

    private static boolean isExperimentField(String key) {
        return "sdk_experiment_id".equals(key) || "sdk_variant".equals(key);
    }

    /**
     * Copied to a local so a concurrent setServerTimeClock cannot turn the check and the use into
     * different objects.
     */
    private long correctedServerTimeMs() {
        ServerTimeClock clock = serverTimeClock;
        return clock != null ? clock.now() : -1L;
    }

    /**
     * Skips empty strings as well as null.
     */
    private void appendIfNotNull(ParamsBuilder pb, String key, String value) {
        if (value != null && !value.isEmpty()) pb.append(key, value);
    }

    /**
     * Writes null as "", so the key is always present.
     */
    private void appendAlways(ParamsBuilder pb, String key, String value) {
        pb.append(key, value != null ? value : "");
    }

    private static String estimatedEcpmFromRevenue(double revenue) {
        return AmountUtil.revenueToEcpm(revenue);
    }

    /**
     * The cast truncates toward zero: 2.9 gives "2", -0.5 gives "0", 4.0 gives "", and NaN casts
     * to 0 and gives "0".
     */
    private static String formatPrecision(double value) {
        int precision = (int) value;
        if (precision < 0 || precision > 3) {
            return "";
        }
        return String.valueOf(precision);
    }

    private static String normalizeCurrency(String currency) {
        // Only null or blank becomes "USD"; other values are returned untrimmed, so " eur " stays
        // " eur ".
        return currency == null || currency.trim().isEmpty() ? "USD" : currency;
    }

    /**
     * Used by buildAdRevenueParams for sdk_placement: prefers adxAdId and falls back to
     * registerKey, then to "".
     */
    private static String firstNonEmpty(String primary, String fallback) {
        if (primary != null && !primary.isEmpty()) {
            return primary;
        }
        return fallback != null ? fallback : "";
    }

    /**
     * A value already set is kept, even a null one. A request id "preload_42" gives
     * "preload_cache"; an empty, missing or non-string id gives "realtime".
     */
    private static void ensureShowSource(Map<String, Object> p) {
        if (p.containsKey("sdk_show_source")) return;
        Object requestId = p.get("sdk_ad_request_id");
        String source = requestId instanceof String && ((String) requestId).startsWith("preload_")
                ? "preload_cache" : "realtime";
        p.put("sdk_show_source", source);
    }

    /**
     * Fills in the eCPM for zero revenue only when the key is missing; an existing key is kept,
     * even with a null value.
     */
    private static void ensureEstimatedEcpm(Map<String, Object> p) {
        if (p.containsKey("sdk_estimated_ecpm")) return;
        p.put("sdk_estimated_ecpm", estimatedEcpmFromRevenue(0));
    }

    /**
     * 拼接规范 uid：{user_id}-{project_id}-android-{device_id}
     */
    private String buildGarlelioUid() {
        String projectId = projectIdForEvent();
        GarleLioContextManager context = GarleLioContextManager.getInstance();
        String uid = context.getUserId();
        String anonymousId = context.getAnonymousId();
        if (uid == null || uid.isEmpty()) {
            uid = anonymousId;
        }
        if (uid == null || uid.isEmpty() || projectId == null || projectId.isEmpty()) return null;
        String base = uid + "-" + projectId + "-android";
        String did = deviceId;
        if (did != null && !did.isEmpty()) {
            return base + "-" + did;
        }
        return base + "-";
    }

    /**
     * The context manager's project id wins; the stored strategy's project id is the fallback, and
     * null means neither has one.
     */
    private String projectIdForEvent() {
        String contextProjectId = GarleLioContextManager.getInstance().getProjectId();
        if (contextProjectId != null && !contextProjectId.isEmpty()) {
            return contextProjectId;
        }
        StrategyPackage s = strategy;
        String strategyProjectId = s != null ? s.projectId() : null;
        if (strategyProjectId != null && !strategyProjectId.isEmpty()) {
            return strategyProjectId;
        }
        return null;
    }
}
