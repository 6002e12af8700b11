/*
 * Manages the push layer as a process-wide singleton that fans lifecycle calls out to the
 * registered push SDKs. onApplicationCreate creates the reporting SDK and loads SDK instances,
 * either from the manifest or, when the manifest yields none, by scanning class names. init stores
 * the context and params, registers each PushSDK from PushSDKRegister and saves the identifying
 * params as JSON in SharedPreferences. setUserId, setMessageHanlder and getPushParamsBuilder build
 * on that state. setMessageHanlder returns early unless init has already run, and setUserId
 * reaches the reporting SDK only after onApplicationCreate has run.
 */
package com.alritra.pushbase.manager;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.calrivik.log.GASDK2InnerFactory;
import com.calrivik.log.builder.GAConfiguration;
import com.calrivik.log.builder.ParamsBuilder;
import com.calrivik.log.ebarton.BaseUrl;
import com.calrivik.log.logapi.IGASDK;
import com.alritra.pushbase.R;
import com.alritra.pushbase.callback.IPushMessageCallback;
import com.alritra.pushbase.params.PushEnum;
import com.alritra.pushbase.params.PushParams;
import com.alritra.pushbase.third.PushSDK;
import com.alritra.pushbase.third.SDK;
import com.alritra.pushbase.third.SDKLocalPush;
import com.alritra.pushbase.third.manager.PushSDKRegister;
import com.alritra.pushbase.util.LogUtils;
import com.alritra.pushbase.util.ManifestSDKLoader;
import com.alritra.pushbase.util.ReflectUtil;
import com.alritra.pushbase.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Description: sdk生命周期管理器，分发生命周期，统一接入GASDK
 */
public class SDKManager {

    /**
     * These two values are reported under the pushPermission key, depending on whether push
     * permission is granted.
     */
    public static final String PERMISSION_OPEN = "1";
    public static final String PERMISSION_UNKNOWN = "2";
    private static final String SP_UID = "sp_uid";
    private static final String SP_CACHE_NAME = "growsdk-push-local";
    private static final String SP_CACHE_KEY = "kvs";
    /**
     * Generated once when the class loads, so every report from one process carries the same
     * session id.
     */
    public static final String pushSessionId = UUID.randomUUID().toString();
    /**
     * Filled only by initializeSDKs, and only with SDKs whose onApplicationCreate completed
     * without throwing.
     */
    private List<SDK> sdks = new ArrayList<>();
    private Context mContext;//上下文
    private Application mApplication;
    private boolean isLogEnable;
    private IGASDK gasdk;
    private String userId;
    private IPushMessageCallback pushMessageCallback;
    /**
     * A single forwarder handed to every push SDK; it reads pushMessageCallback at event time, so
     * it always uses the callback set most recently.
     */
    private final HookPushCallback hookPushCallback = new HookPushCallback();
    private PushParams pushParams;

    private List<PushSDK> allSDK = new ArrayList<>();

    public boolean isLogEnable() {
        return isLogEnable;
    }

    public PushParams getPushParams() {
        return pushParams;
    }

    /**
     * Prefers the context given to init, then the Application from onApplicationCreate, and
     * returns null if neither call has happened.
     */
    public Context getmContext() {
        if (mContext != null) {
            return mContext;
        }

        if (mApplication != null) {
            return mApplication;
        }

        return mContext;
    }

    /**
     * The JVM creates the instance on the first getInstance call, and class initialization makes
     * that creation thread-safe.
     */
    private static class Holder {
        private static final SDKManager holder = new SDKManager();
    }

    public static SDKManager getInstance() {
        return SDKManager.Holder.holder;
    }

    /**
     * 动态注册push sdk
     */
    public void init(Context ctx, PushParams pushParams) {
        // The context and params must be stored before registering, because getStringStringHashMap
        // reads both of them; pushParams must be non-null.
        this.mContext = ctx;
        this.pushParams = pushParams;
        isLogEnable = pushParams.isLogEnable();
        allSDK = PushSDKRegister.getInstance().getAllSDK();
        for (PushSDK pushSDK : allSDK) {
            if (pushSDK != null) {
                pushSDK.regist(ctx, pushParams);
            } else {
                LogUtils.e("No corresponding SDK found in init");
            }
        }
        // Overwritten on every init; getPushParamsBuilder reads it back, so the values survive
        // into later processes.
        saveCacheParams(getStringStringHashMap());
    }

    /**
     * 设置userId
     *
     * @param userId 用户唯一ID
     */
    public void setUserId(String userId) {
        this.userId = userId;
        setGAUserId();
        for (PushSDK pushSDK : PushSDKRegister.getInstance().getAllSDK()) {
            if (pushSDK != null) {
                pushSDK.setUserId(userId);
            } else {
                LogUtils.e("No corresponding SDK found in setUserId");
            }
        }
        // Stored under the key sp_uid in preferences named after the package; getSPUserId reads
        // this value back. A context must already be available from init or onApplicationCreate.
        SharedPreferences sp = getmContext().getSharedPreferences(getmContext().getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(SP_UID, userId);
        edit.apply();
    }

    private void setGAUserId() {
        if (gasdk != null) {
            gasdk.setUserId(getUserId());
        } else {
            LogUtils.e("The static method setUserId(String userId) should be called before calling init(Context ctx, PushParams paramsBuilder)");
        }
    }


    public String getUserId() {
        // A null or empty id is replaced by the default and stored in the field, so setGAUserId
        // never passes an empty id.
        if (TextUtils.isEmpty(userId)) {
            userId = "GROWSDK-PUSHSDK-DEFAULT-USERID";
        }
        return userId;
    }

    public String getSPUserId() {
        SharedPreferences sp = getmContext().getSharedPreferences(getmContext().getPackageName(), Context.MODE_PRIVATE);
        LogUtils.i("sp_uid：" + sp.getString(SP_UID, ""));
        // The log line shows an empty string when nothing is saved, while the method returns the
        // default id in that case.
        return sp.getString(SP_UID, "GROWSDK-PUSHSDK-DEFAULT-USERID");
    }

    /**
     * 设置回调
     */
    public void setMessageHanlder(IPushMessageCallback callback) {
        // The callback is saved even when the method returns early below, so events from SDKs
        // registered later still reach it.
        this.pushMessageCallback = callback;
        if (pushParams == null) {
            LogUtils.e("The static method setMessageHanlder(IPushMessageCallback callback) should be called before calling init(Context ctx, PushParams paramsBuilder)");
            return;
        }

        // With the DEFAULT channel, no SDK receives the forwarder.
        if (pushParams.getPush() == PushEnum.DEFAULT) {
            LogUtils.e("The push channel is not set, please set the correct push channel");
            return;
        }

        for (PushSDK pushSDK : PushSDKRegister.getInstance().getAllSDK()) {
            if (pushSDK != null) {
                pushSDK.setMessageHanlder(hookPushCallback);
            } else {
                LogUtils.e("No corresponding SDK found in setMessageHanlder");
            }
        }
    }


    private void initGASDK(Context context) {
        // The project, client and game ids come from string resources, and the endpoint comes from
        // baseUrl().
        gasdk = GASDK2InnerFactory.createGASDK(new GAConfiguration.Builder()
                .withContext(context)
                .withBaseUrl(baseUrl())
                .withProjectId(context.getResources().getString(R.string.growsdk_anroid_push_projectId))
                .withClientId(context.getResources().getString(R.string.growsdk_anroid_push_clientId))
                .withGameId(context.getResources().getString(R.string.growsdk_anroid_push_gameId))
                .build());
    }

    private BaseUrl baseUrl() {
        Class<?> clazzFirebase = null;
        try {
            clazzFirebase = Class.forName("com.alritra.growsdk.third.FirebasePush");
        } catch (Exception exception) {
            LogUtils.i("clazzFirebase:null");
        }
        Class<?> clazzUPush = null;
        try {
            clazzUPush = Class.forName("com.alritra.growsdk.third.UPush");
        } catch (Exception exception) {
            LogUtils.i("clazzUPush:null");
        }
        // INTERNATIONAL is chosen only when the first class is present and the second is absent;
        // every other combination, including both absent, gives INTERNAL.
        if (clazzFirebase != null && null == clazzUPush) {
            LogUtils.i("BaseUrl.INTERNATIONAL");
            return BaseUrl.INTERNATIONAL;
        } else {
            LogUtils.i("BaseUrl.INTERNAL");
            return BaseUrl.INTERNAL;
        }
    }

    public IGASDK getGasdk() {
        return gasdk;
    }

    public ParamsBuilder getPushParamsBuilder() {
        // Fixed fields come first, then the cached map from the last init, then the live params
        // when init has run in this process; the cache provides identifying fields before init has
        // been called.
        ParamsBuilder pushParamsBuilder = ParamsBuilder.newInstance()
                .append("pushPermission", Util.getPushPermissionStatus(getInstance().getmContext()) ? PERMISSION_OPEN : PERMISSION_UNKNOWN)
                .append("push_sp_uid", getSPUserId())
                .append("sdk_push_message_type", "message");
        HashMap<String, String> cacheParams = getCacheParams();
        if (cacheParams != null) {
            pushParamsBuilder.append(cacheParams);
        }
        if (pushParams != null) {
            pushParamsBuilder
                    .append("client_id", pushParams.getClientId())
                    .append("app_id", pushParams.getAppId())
                    .append("project_id", pushParams.getProjectId())
                    .append("game_id", pushParams.getGameId())
                    .append("cloud_id", pushParams.getCloudId())
                    .append("package_name", getmContext().getPackageName())
                    .append("sdk_c_version", "1.0.22_20260812-RELEASE")
                    .append("sdk_session_id", pushSessionId);
        }
        return pushParamsBuilder;
    }


    /**
     * Returns null when there is no context or the stored text does not parse; when nothing is
     * stored, the empty default is not a valid JSON object, so the catch returns null.
     */
    private HashMap<String, String> getCacheParams() {
        Context context = getmContext();
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(SP_CACHE_NAME, Context.MODE_PRIVATE);
            String cacheString = sp.getString(SP_CACHE_KEY, "");
            HashMap<String, String> paramsMap = new HashMap<>();
            try {
                JSONObject jsonObject = new JSONObject(cacheString);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    String value = jsonObject.getString(key);
                    paramsMap.put(key, value);
                }
                return paramsMap;
            } catch (Exception exception) {
                // 缓存为空或无法解析时返回null
            }
        }
        return null;
    }

    private void saveCacheParams(HashMap<String, String> paramsMap) {
        Context context = getmContext();
        if (context != null) {
            JSONObject jsonObject = new JSONObject(paramsMap);
            String paramsJsonString = jsonObject.toString();
            SharedPreferences sp = context.getSharedPreferences(SP_CACHE_NAME, Context.MODE_PRIVATE);
            sp.edit().putString(SP_CACHE_KEY, paramsJsonString).apply();
        }
    }

    /**
     * Holds the same keys as the pushParams block in getPushParamsBuilder, except the session id,
     * which must not outlive its process; pushParams must be non-null.
     */
    private HashMap<String, String> getStringStringHashMap() {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put("client_id", pushParams.getClientId());
        paramsMap.put("app_id", pushParams.getAppId());
        paramsMap.put("project_id", pushParams.getProjectId());
        paramsMap.put("game_id", pushParams.getGameId());
        paramsMap.put("cloud_id", pushParams.getCloudId());
        paramsMap.put("package_name", getmContext().getPackageName());
        paramsMap.put("sdk_c_version", "1.0.22_20260812-RELEASE");
        return paramsMap;
    }

    /**
     * 将各推送SDK的回调转发给业务方设置的回调
     */
    public class HookPushCallback implements IPushMessageCallback {
        @Override
        public void onMessageReceive(PushEnum push, String message) {
            // Calls the business callback directly, so one must be set through setMessageHanlder
            // before any event arrives.
            pushMessageCallback.onMessageReceive(push, message);
        }

        @Override
        public void onMessageClick(PushEnum push, String message) {
            pushMessageCallback.onMessageClick(push, message);
        }

        @Override
        public void onMessageComplete(PushEnum messageType) {
            pushMessageCallback.onMessageComplete(messageType);
        }
    }

    public void onApplicationCreate(Application context) {
        // Stored first so that getmContext has a fallback even if the steps below throw.
        mApplication = context;
        try {
            initGASDK(context);
            List<SDK> manifestSdks = ManifestSDKLoader.load(context);
            // A non-empty manifest list skips the reflection scan completely.
            if (!manifestSdks.isEmpty()) {
                initializeSDKs(context, manifestSdks);
                LogUtils.d("onApplicationCreate, no full scan");
                return;
            }

            // Any exception in this method is swallowed, so app startup continues; gasdk or the
            // SDK list may then stay empty.
            initializeSDKs(context, loadOptionalSDKs(ReflectUtil.getClassName(context)));
        } catch (Exception exception) {
            // 初始化失败时忽略
        }
    }

    private List<SDK> loadOptionalSDKs(List<String> classNames) {
        List<SDK> loadedSdks = new ArrayList<>();
        for (String className : classNames) {
            try {
                Class<? extends SDK> sdk = SDK.class;
                // Only classes assignable to SDK are instantiated, through their no-argument
                // constructor; missing classes are skipped silently, and other failures are logged
                // while the loop continues.
                Class<?> clazz = Class.forName(className);
                if (sdk.isAssignableFrom(clazz)) {
                    loadedSdks.add(sdk.cast(clazz.getDeclaredConstructor().newInstance()));
                }
            } catch (ClassNotFoundException exception) {
                // 找不到的类直接跳过
            } catch (Exception | LinkageError exception) {
                LogUtils.e("Failed to load legacy push SDK: " + className + ", " + exception.getMessage());
            }
        }
        return loadedSdks;
    }

    private void initializeSDKs(Application context, List<SDK> loadedSdks) {
        for (SDK loadedSdk : loadedSdks) {
            try {
                // The SDK is added only after its onApplicationCreate succeeds, so one failing SDK
                // does not stop the others.
                loadedSdk.onApplicationCreate(context);
                sdks.add(loadedSdk);
            } catch (Exception | LinkageError exception) {
                LogUtils.e("Failed to initialize push SDK: " + loadedSdk.getClass().getName() + ", " + exception.getMessage());
            }
        }
    }

    public SDKLocalPush getLocalPushSDK() {
        // Returns the first SDKLocalPush in load order, or null if none loaded.
        for (SDK sdk : sdks) {
            if (sdk instanceof SDKLocalPush) {
                return (SDKLocalPush) sdk;
            }
        }
        return null;
    }
}
