/*
 * Builds analytics event records from three shared JSON objects and hands each finished record to
 * AnalyticsMessages. The shared objects are base (top-level fields), lib (library fields) and
 * properties (common event properties). Each track or profile call queues a task on
 * TrackTaskManager; when the task runs on the worker thread, it copies that state under
 * mStateLock, adds per-event fields, and either sends the record or parks it. Privacy consent
 * decides the device id: before consent a local UUID and placeholder ad ids are used, and after
 * consent an asynchronous device id callback replaces them. With consent but no real device id
 * yet, an event waits on an IDObservable observer until the id arrives.
 */
package com.calrivik.log;

import android.content.Context;
import android.text.TextUtils;

import com.calrivik.log.adapter.DbAdapter;
import com.calrivik.log.builder.GAConfiguration;
import com.calrivik.log.builder.ParamsBuilder;
import com.calrivik.log.ebarton.EventType;
import com.calrivik.log.ebarton.ProfileType;
import com.calrivik.log.logapi.IGASDK;
import com.calrivik.log.manager.GAJsonFromatManager;
import com.calrivik.log.manager.TrackTaskManager;
import com.calrivik.log.message.AnalyticsMessages;
import com.calrivik.log.observer.IDObservable;
import com.calrivik.log.thread.TrackTaskManagerThread;
import com.calrivik.log.utils.GASDKLog;
import com.calrivik.log.utils.NetworkUtil;
import com.calrivik.log.utils.SPUtils;
import com.calrivik.log.utils.ServerUrlResolver;
import com.calrivik.log.utils.Utils;
import com.alritra.component.device.DeviceInfo;
import com.alritra.component.listener.UniqueIdListener;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GASDKAPI implements IGASDK {
    private static final String SDK_VERSION = "2.4.34_1110-RELEASE";

    /**
     * Static and volatile, so it is shared by every instance; trackEvent reads it when a queued
     * task runs, not when the task is queued, so disabling also drops tasks already waiting.
     */
    private static volatile boolean sEnableGA = true;

    private final Context mContext;
    /**
     * Chooses whether base carries the configured project and client ids or empty strings.
     */
    private boolean isSdk = false;
    private final AnalyticsMessages mMessages;
    private TrackTaskManager mTrackTaskManager;
    private TrackTaskManagerThread mTrackTaskManagerThread;
    /**
     * Value returned by getMaxCacheSize; setMaxCacheLogItems can only raise it.
     */
    private long mMaxCacheSize = 33554432;

    private GAConfiguration gasdkConfig;
    private final String mServerUrl;

    /**
     * Guards base, properties, mUserId, acceptPrivacy, usePreDeviceId and isSdk, which the worker
     * thread, ID callbacks and API callers all touch.
     */
    private final Object mStateLock = new Object();

    private JSONObject properties;
    private JSONObject lib;
    private JSONObject base;
    private String mUserId="0";
    private boolean acceptPrivacy;
    /**
     * True while base.device_id holds the local UUID fallback; onDeviceId clears it once the real
     * id is known.
     */
    private boolean usePreDeviceId = false;
    private SPUtils<String> sPUtils;

    /**
     * Leaves context, messages, server URL and config null; deleteAll checks mMessages for null.
     */
    GASDKAPI() {
        mContext = null;
        mMessages = null;
        mServerUrl = null;
    }

    /**
     * DeviceInfo is initialised first because both initPrivacyStatus and initGAJson read from it.
     */
    GASDKAPI(Context context, GAConfiguration config) {
        this.gasdkConfig=config;

        mContext = context;
        acceptPrivacy = false;
        properties = new JSONObject();
        lib = new JSONObject();
        base = new JSONObject();

        DeviceInfo.getInstance().init(context);
        DbAdapter.getInstance(context,context.getApplicationContext().getPackageName());

        initPrivacyStatus(context);
        initGAJson();

        // The resolved URL is given to the message queue and is also written as ga_ppt_url in
        // profile events.
        mServerUrl = ServerUrlResolver.resolve(context, config.getBaseUrl());
        GASDKLog.d("GA server url resolved: " + mServerUrl);
        mMessages = AnalyticsMessages.getInstance(context);

        mMessages.init(mServerUrl);

        // 开辟独立线程处理 trackTask
        mTrackTaskManager = TrackTaskManager.getInstance();
        // stopTrackTaskThread flags the worker held in this field, and resumeTrackTaskThread
        // replaces it with a newly started one.
        mTrackTaskManagerThread = new TrackTaskManagerThread();
        new Thread(mTrackTaskManagerThread).start();

    }
    public static void setGAEnable(boolean isEnable) {
        sEnableGA = isEnable;
    }

    public static void setTrackTaskMemoryLimitEnabled(boolean enabled) {
        TrackTaskManager.setMemoryLimitEnabled(enabled);
    }

    /**
     * @param isSdk 是否三方调用 GA SDK
     */
    public void isSDK(boolean isSdk) {
        // Rewrites project_id and client_id in base under the lock. Empty strings written here are
        // filled from GASDKFactory.config per event in generateBaseJson.
        synchronized (mStateLock) {
            this.isSdk = isSdk;
            notifyParamsChangeLocked();
        }
    }

    private void initPrivacyStatus(Context context) {
        sPUtils = new SPUtils<>(context);
        // Consent is stored as the string "true". A missing key reads as "false", so a first
        // launch takes the no-privacy path, and consent saved by userAgreePrivacy is restored on
        // later launches.
        if (Boolean.parseBoolean(sPUtils.get("acceptPrivacy", "false"))) {
            userAgreePrivacy();
        } else {
            addPropertiesJsonNoPrivacy();
        }
    }

    /**
     * The Locked suffix means the caller must already hold mStateLock.
     */
    private void notifyParamsChangeLocked() {
        if (isSdk) {
            putJson(base, "project_id", gasdkConfig.getProjectId());
            putJson(base, "client_id", gasdkConfig.getClientId());
        } else {
            putJson(base, "project_id", "");
            putJson(base, "client_id", "");
        }
    }

    /**
     * Each field takes the lock separately through addPropertiesJson. sdk_track_id is drawn once
     * per constructed instance, so it stays the same for every event this object sends.
     */
    private void initGAJson() {
        GASDKLog.d("initGAJson start "+gasdkConfig.toString());
        addPropertiesJson("sdk_local_uuid", DeviceInfo.getInstance().getLocalUUID());
        addPropertiesJson("game_id", gasdkConfig.getGameId());
        addPropertiesJson("phone_model", DeviceInfo.getInstance().getPhoneModel());
        addPropertiesJson("phone_maker", DeviceInfo.getInstance().getPhoneMaker());
        addPropertiesJson("os_name", "Android");
        addPropertiesJson("os_version", DeviceInfo.getInstance().getOsVersion());
        addPropertiesJson("sdk_track_id", new SecureRandom().nextInt());
        addPropertiesJson("api_version", DeviceInfo.getInstance().getApiLevel());
        addPropertiesJson("sdk_manifest_version_code", DeviceInfo.getInstance().getVersionCode());
        addPropertiesJson("sdk_manifest_version_name", DeviceInfo.getInstance().getVersionName());
        GASDKLog.d("initGAJson success "+gasdkConfig.toString());
    }


    private void addPropertiesJson(String field, final Object value) {
        synchronized (mStateLock) {
            putJson(properties, field, value);
        }
    }

    /**
     * The local UUID is read outside the lock. Setting usePreDeviceId makes checkParams refuse the
     * fallback id once consent is later given.
     */
    private void addPropertiesJsonNoPrivacy() {
        String preDeviceId = getPreDeviceId();
        synchronized (mStateLock) {
            usePreDeviceId = true;
            putJson(base, "device_id", preDeviceId);
            putJson(properties, "oaid", "default_oaid");
            putJson(properties, "google_id", "default_gaid");
            putJson(properties, "sdk_accept_privacy", "false");
        }

    }
    /**
     * Flags and properties are set under the lock; consent is then persisted and the real ids are
     * requested asynchronously. Until onDeviceId fires, post-consent events fail checkParams and
     * are parked, either because usePreDeviceId is still true or because base has no device_id
     * yet.
     */
    @Override
    public void userAgreePrivacy() {
        String sdkGooglePlayService = DeviceInfo.getInstance().getGooglePlayServiceVersion();
        synchronized (mStateLock) {
            acceptPrivacy = true;
            putJson(properties, "sdk_google_play_service", sdkGooglePlayService);
            putJson(properties, "sdk_accept_privacy", "true");
        }
        sPUtils.put("acceptPrivacy", "true");
        addDeviceIdAndOAIDAndGAID();
    }

    @Override
    public void addCommonParameter(String key, String value) {
        addPropertiesJson(key,value);
    }


    /**
     * The callbacks may arrive later on another thread. The device id goes into base under the
     * lock, while GAID and OAID update properties through addPropertiesJson.
     */
    private void addDeviceIdAndOAIDAndGAID() {
        DeviceInfo.getInstance().getDeviceId(new UniqueIdListener() {
            @Override
            public void onDeviceId(String deviceId) {
                GASDKLog.d("addDeviceId success deviceId " + deviceId);
                JSONObject metaValue = DeviceInfo.getInstance().getDeviceMetaValue();
                synchronized (mStateLock) {
                    putJson(base, "device_id", deviceId);
                    putJson(properties, "sdk_device_meta", metaValue);
                    usePreDeviceId = false;
                }
                // The id is stored in IDObservable before postMessage; parked IDObservers read it
                // back from there in dispatchOnce.
                IDObservable.getInstance().setGA_DVID(deviceId);
                IDObservable.getInstance().postMessage(deviceId);
            }

            @Override
            public void onGAID(boolean success, String gaid) {
                GASDKLog.d("addDeviceId success gaid " + gaid);
                IDObservable.getInstance().setGA_GAID(gaid);
                addPropertiesJson("google_id", gaid);
            }

            @Override
            public void onOAIDAvalid(boolean isAvalid, String oaid, String vendorName, String vendorVersion) {
                GASDKLog.d("addDeviceId success oaid " + oaid);
                IDObservable.getInstance().setGA_OAID(oaid);
                addPropertiesJson("oaid", oaid);
            }
        });


    }

    private void addBaseJson(String fieldName, final Object value) {
        synchronized (mStateLock) {
            putJson(base, fieldName, value);
        }
    }

    /**
     * A JSONException is printed and swallowed, so the field is simply missing. In org.json a null
     * value removes the key instead of storing it.
     */
    private void putJson(JSONObject jsonObject, String field, Object value) {
        try {
            jsonObject.put(field, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isMainProcess() {
        return (NetworkUtil.isMainProcess(mContext, NetworkUtil.getMainProcessName(mContext)));
    }

    @Override
    public void stopTrackTaskThread() {
        mTrackTaskManagerThread.setStop(true);
    }

    @Override
    public void resumeTrackTaskThread() {
        // Always starts a fresh worker thread and keeps only the newest reference.
        mTrackTaskManagerThread = new TrackTaskManagerThread();
        new Thread(mTrackTaskManagerThread).start();
    }

    @Override
    public long getMaxCacheSize() {
        return mMaxCacheSize;
    }

    @Override
    public void setMaxCacheLogItems(long maxCacheSize) {
        // Non-positive values are ignored and smaller values change nothing. For example, with a
        // current value of 33554432, passing 1000 leaves it unchanged; only a larger value
        // replaces it.
        if (maxCacheSize > 0) {
            mMaxCacheSize= Math.max(mMaxCacheSize, maxCacheSize);
        }
    }

    @Override
    public void deleteAll() {
        if (mMessages != null) {
            mMessages.deleteAll();
        }
    }

    @Override
    public void setUserId(String userId) {
        synchronized (mStateLock) {
            // Read per event through snapshotState; until set it is "0".
            mUserId = userId;
        }
    }

    /**
     * Without consent, the record is sent at once with whatever ids base holds. With consent it is
     * sent only if checkParams passes; otherwise it is parked on an IDObserver.
     */
    private void postEvent(JSONObject baseJson, JSONObject libJson, JSONObject propertiesJson, boolean acceptPrivacy, boolean usePreDeviceId) {
        GAJsonFromatManager gaJsonFormatManager = new GAJsonFromatManager.Builder()
                .withBaseFieldJson(baseJson).withLibJson(libJson)
                .withPropertiesJson(propertiesJson).build();
        if (acceptPrivacy) {
            if (checkParams(gaJsonFormatManager, usePreDeviceId)) {
                mMessages.enqueueEventMessage(gaJsonFormatManager.genarateSendJson());
            } else {
                IDObserver collector = new IDObserver(gaJsonFormatManager);
                IDObservable.getInstance().addObserver(collector);
                // If a device id was already published before the observer registered, no later
                // notification may come, so dispatch is tried right away.
                if (!TextUtils.isEmpty(IDObservable.getInstance().getGA_DVID())) {
                    collector.dispatchOnce();
                }
            }
        } else {
            mMessages.enqueueEventMessage(gaJsonFormatManager.genarateSendJson());
        }
    }

    private String getPreDeviceId() {
        return DeviceInfo.getInstance().getLocalUUID();
    }
    private boolean checkParams(GAJsonFromatManager requestParams, boolean usePreDeviceId) {
        // Parsed as (device_id lacks "default" AND not using the fallback) OR profile_subject_type
        // present. A missing device_id reads as "default_device_id" and fails the first part;
        // profile events with a subject pass through the second.
        return !requestParams.getGaBaseFieldModle().optString("device_id", "default_device_id").contains("default") && !usePreDeviceId
                || requestParams.getGaBaseFieldModle().has("profile_subject_type");
    }

    /**
     * Holds one parked event. synchronized plus mConsumed let update and the immediate
     * dispatchOnce race without sending twice; after a JSONException it stays registered for the
     * next notification.
     */
    private class IDObserver implements Observer {
        private boolean mConsumed = false;
        private final GAJsonFromatManager manager;
        public IDObserver(GAJsonFromatManager manager) {
            this.manager = manager;
        }

        @Override
        public void update(Observable o, Object arg) {
            dispatchOnce();
        }

        synchronized void dispatchOnce() {
            if (mConsumed) {
                return;
            }
            try {
                // Ids come from IDObservable, not from the snapshot, because the snapshot was
                // taken before they arrived. A null GAID or OAID removes the key.
                manager.getGaPropertiesModel().put("google_id", IDObservable.getInstance().getGA_GAID());
                manager.getGaPropertiesModel().put("oaid", IDObservable.getInstance().getGA_OAID());
                manager.getGaBaseFieldModle().put("device_id", IDObservable.getInstance().getGA_DVID());
                manager.getGaPropertiesModel().put("sdk_device_meta",DeviceInfo.getInstance().getDeviceMetaValue());
                if (mMessages != null) {
                    mMessages.enqueueEventMessage(manager.genarateSendJson());
                    mConsumed = true;
                    IDObservable.getInstance().deleteObserver(this);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mutates the snapshot copy, not shared state. optString returns "" for a missing key too, so
     * absent or empty client_id and project_id are filled from GASDKFactory.config.
     */
    private JSONObject generateBaseJson(JSONObject baseJson, String mUserId, EventType eventType, String eventName, String profile_subject_type, String profile_subject_primary) {
        try {

            baseJson.put("event_time", System.currentTimeMillis());
            baseJson.put("type", eventType.getEventType());
            baseJson.put("user_id", mUserId);
            baseJson.put("event", eventName);

            if (baseJson.optString("client_id").isEmpty()) {
                baseJson.put("client_id", GASDKFactory.config.getClientId());
            }

            if (baseJson.optString("project_id").isEmpty()) {
                baseJson.put("project_id", GASDKFactory.config.getProjectId());
            }

            // A profile subject replaces the identity fields, so such events carry neither
            // device_id nor user_id.
            if (!TextUtils.isEmpty(profile_subject_primary) && !TextUtils.isEmpty(profile_subject_type)) {
                baseJson.remove("device_id");
                baseJson.remove("user_id");

                baseJson.put("profile_subject_type", profile_subject_type);
                baseJson.put("profile_subject_primary", profile_subject_primary);
            }
        } catch (JSONException e) {
            // On failure the whole base is replaced with an empty object, and the event still goes
            // out.
            baseJson=new JSONObject();
            e.printStackTrace();
        }
        return baseJson;
    }

    private JSONObject generateLibJson(JSONObject libJson) {
        try {
            libJson.put("lib_type","JAVA");
            libJson.put("lib_version",SDK_VERSION);
        }catch (JSONException e){
            libJson=new JSONObject();
            e.printStackTrace();
        }
        return libJson;
    }

    /**
     * For non-profile events, config properties get the proj_ prefix and are merged into the
     * snapshot properties, and per-event network, carrier and uuid values are added. Profile
     * events drop the common properties and start from ga_ppt_url plus the unprefixed config
     * properties. Track properties are merged last in both cases.
     */
    private JSONObject generatePropertiesJson(JSONObject propertiesJson, EventType eventType, JSONObject trackProperties) {
        try {
            JSONObject propertiesJSONObject = new JSONObject();
            JSONObject configPropertiesJson = gasdkConfig.getPropertiesJson();
            if (!eventType.equals(EventType.PROFILE)) {
                Utils.mergeJSONObject(addPrefix(configPropertiesJson), propertiesJson);
                propertiesJson.put("phone_carrier",DeviceInfo.getInstance().getCarrier());
                propertiesJson.put("network",DeviceInfo.getInstance().getNetworkType());
                // A random UUID with dashes removed, giving 32 hex characters per event.
                propertiesJson.put("uuid", UUID.randomUUID().toString().replace("-", ""));
                if (GASDKFactory.config != null) {
                    propertiesJson.put("proj_project_id",GASDKFactory.config.getProjectId());
                    propertiesJson.put("proj_client_id",GASDKFactory.config.getClientId());
                }
                if (trackProperties != null) {
                    trackProperties = addPrefix(trackProperties);
                }
            } else {
                propertiesJSONObject.put("ga_ppt_url", mServerUrl);
                Utils.mergeJSONObject(configPropertiesJson, propertiesJSONObject);
                propertiesJson = propertiesJSONObject;
            }
            if (trackProperties != null) {
                Utils.mergeJSONObject(trackProperties, propertiesJson);
            }
        } catch (JSONException e) {
            propertiesJson = new JSONObject();
            e.printStackTrace();
        }
        return propertiesJson;
    }

    /**
     * Keys that already start with sdk_, bi_ or proj_ are kept as they are; every value is read
     * with getString. For example, {"level":3,"sdk_x":"a"} becomes {"proj_level":"3","sdk_x":"a"}.
     */
    private JSONObject addPrefix(JSONObject jsonObject) throws JSONException {
        JSONObject proj_jsonObject = new JSONObject();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String valString = jsonObject.getString(key);
            if (!key.startsWith("sdk_") && !key.startsWith("bi_") && !key.startsWith("proj_")) {
                key = "proj_" + key;
                proj_jsonObject.put(key, valString);
            } else {
                proj_jsonObject.put(key, valString);
            }
        }
        return proj_jsonObject;
    }

    private void trackEvent(EventType eventType, String eventName, ParamsBuilder propertiesBuilder) {
        // propertiesBuilder is converted here, when the queued task runs, so changes made to the
        // builder before then are included.
        trackEvent(eventType, eventName, propertiesBuilder.toJSONObject(),null, null);
    }

    private void trackEvent(EventType eventType, String eventName, ParamsBuilder propertiesBuilder, String profile_subject_type, String profile_subject_primary) {
        trackEvent(eventType, eventName, propertiesBuilder.toJSONObject(), profile_subject_type, profile_subject_primary);
    }

    /**
     * Runs on the worker thread. Any exception is printed and the event is dropped, so one bad
     * event cannot stop the worker.
     */
    private void trackEvent(EventType eventType, String eventName, JSONObject trackProperties, String profile_subject_type, String profile_subject_primary) {
        if (!sEnableGA){
            GASDKLog.e("ga is disabled!!");
            return;
        }
        try {
            StateSnapshot stateSnapshot = snapshotState();
            JSONObject propertiesJSONObject = generatePropertiesJson(stateSnapshot.properties, eventType, trackProperties);
            postEvent(
                    generateBaseJson(stateSnapshot.base, stateSnapshot.userId, eventType, eventName, profile_subject_type, profile_subject_primary),
                    generateLibJson(stateSnapshot.lib),
                    propertiesJSONObject,
                    stateSnapshot.acceptPrivacy,
                    stateSnapshot.usePreDeviceId);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Copies are made by re-parsing the serialised text, so later per-event edits never reach the
     * shared objects, and ID callbacks cannot change them while the record is being built.
     */
    private StateSnapshot snapshotState() throws JSONException {
        synchronized (mStateLock) {
            return new StateSnapshot(
                    new JSONObject(base.toString()),
                    new JSONObject(properties.toString()),
                    new JSONObject(lib.toString()),
                    mUserId,
                    acceptPrivacy,
                    usePreDeviceId
            );
        }
    }

    private static final class StateSnapshot {
        final JSONObject base;
        final JSONObject properties;
        final JSONObject lib;
        final String userId;
        final boolean acceptPrivacy;
        final boolean usePreDeviceId;

        StateSnapshot(JSONObject base, JSONObject properties, JSONObject lib, String userId, boolean acceptPrivacy, boolean usePreDeviceId) {
            this.base = base;
            this.properties = properties;
            this.lib = lib;
            this.userId = userId;
            this.acceptPrivacy = acceptPrivacy;
            this.usePreDeviceId = usePreDeviceId;
        }
    }

    /**
     * Track Event
     *
     * @param eventName        事件名称
     * @param propertiesBuilder 事件属性
     */
    @Override
    public void track(final String eventName, final ParamsBuilder propertiesBuilder) {
        // Only queues the work; the record is built when the worker runs the task.
        mTrackTaskManager.addTrackEventTask(() -> trackEvent(EventType.TRACK, eventName, propertiesBuilder));
    }

    /**
     * @param eventType         事件类型
     * @param eventName        事件名称
     * @param propertiesBuilder 事件属性
     */
    @Override
    public void track(EventType eventType, final String eventName, final ParamsBuilder propertiesBuilder) {
        mTrackTaskManager.addTrackEventTask(() -> trackEvent(eventType, eventName, propertiesBuilder));
    }

    /**
     * 用户属性更新
     *
     * @param eventType         事件类型
     * @param propertiesBuilder 事件属性
     */
    @Override
    public void profileTrack(ProfileType eventType, ParamsBuilder propertiesBuilder) {
        // The ProfileType's string becomes the event name, with type PROFILE and no subject, so
        // after consent this still waits for a real device id.
        mTrackTaskManager.addTrackEventTask(() -> trackEvent(EventType.PROFILE, eventType.getEventType(), propertiesBuilder));
    }

    @Override
    public void profileTrack(ProfileType eventType, ParamsBuilder propertiesBuilder, String profile_subject_type, String profile_subject_primary) {
        // The subject fields are applied only if both are non-empty. With both set,
        // profile_subject_type makes checkParams pass, so after consent the event is sent without
        // waiting for a device id.
        mTrackTaskManager.addTrackEventTask(() -> trackEvent(EventType.PROFILE, eventType.getEventType(), propertiesBuilder, profile_subject_type, profile_subject_primary));
    }


}
