/*
 * Links the game SDK to Firebase Analytics. It fetches an SDK device id and a getYDZhiWen value,
 * sets them as default event parameters, logs sign_up and login events, and publishes the Firebase
 * app instance id to the SDK's tracking and GA parameters. onApplicationCreate must run before
 * onActivityCreate, because the default-parameter step writes into defaultParamsBundle. Every
 * onActivityCreate call refreshes the FirebaseAnalytics handle and the default parameters, but the
 * register and login monitors and the instance id report are set up only once, guarded by
 * mCreated. The public report and command methods turn caller maps into Bundles.
 */
package com.alritra.gamecenter.android.third;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.alritra.gamesdk.adtrack.TYTracking;
import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.event.EventBus;
import com.alritra.gamesdk.event.EventHandler;
import com.alritra.gamesdk.event.data.LoginEventData;
import com.alritra.gamesdk.log.gasdk.GASDKMnanger;
import com.alritra.gamesdk.log.gasdk.SDKParamsBuilder;
import com.alritra.gamesdk.login.UserRegisterManager;
import com.alritra.gamesdk.login.model.data.LoginInfo;
import com.alritra.gamesdk.util.SDKLog;
import com.alritra.gamesdk.util.AlriTraUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func2;

public class FirebaseAttribution {

    /**
     * Name of the GA event sent once, when addFirebaseParams obtains a non-empty instance id.
     */
    private static final String SDK_C_FIREBASE_APP_INSTANCE_ID_REPORT = "sdk_c_firebase_app_instance_id_report";
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Cached instance id; once it is set, getFirebaseAppInstanceId answers from it without asking
     * Firebase again.
     */
    private String firebaseAppInstanceId;
    /**
     * Written as a side effect of getTyDeviceId and read by setDefaultEventParameters in place of
     * the zip's first argument.
     */
    private String tyDeviceId;
    /**
     * Starts empty, so login and sign-up bundles carry "" for sdk_f1 until getYDZhiWen succeeds.
     */
    private String tyYDF1 = "";
    /**
     * Without this flag, each Activity creation would add another EventBus subscriber and
     * duplicate the login and sign_up reports.
     */
    private boolean mCreated = false;
    /**
     * Shared by setDefaultEventParameters and setFBDefaultParams; it is created in
     * onApplicationCreate.
     */
    private Bundle defaultParamsBundle;

    /**
     * Observable 获取易盾指纹
     */
    private final Observable<String> getYDZhiWen = Observable.create(new Observable.OnSubscribe<String>() {
        @Override
        public void call(final Subscriber<? super String> subscriber) {
            // Observable.create runs this call once per subscription, so each onActivityCreate
            // issues a new SDK request.
            SDKWrapper.getInstance().getYiDunZhiWenInfo(new SDKCallBack.FingerPointInfo() {
                @Override
                public void onFingerPointInfo(int resultCode, String data, String msg) {
                    // On success, sdk_f1 is kept for the login bundles and sdk_yidun_device_id is
                    // emitted; optString yields "" for a missing key.
                    if (resultCode == 0) {
                        try {
                            JSONObject dataJson = new JSONObject(data);
                            tyYDF1 = dataJson.optString("sdk_f1");
                            subscriber.onNext(dataJson.optString("sdk_yidun_device_id"));
                            subscriber.onCompleted();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A failure emits "" instead of an error, so the zip below still produces
                        // a value.
                        subscriber.onNext("");
                        subscriber.onCompleted();
                        SDKLog.i("FirebaseAttribution getYDZhiWen failed, code: " + resultCode + ", msg: " + msg);
                    }
                }
            });
        }
    });

    /**
     * Observable 获取SDK设备ID
     */
    private final Observable<String> getTyDeviceId = Observable.create(new Observable.OnSubscribe<String>() {
        @Override
        public void call(final Subscriber<? super String> subscriber) {
            SDKWrapper.getInstance().getDeviceId(new SDKCallBack.Base1() {
                @Override
                public void callback(int code, String data) {
                    // On success the id is cached in tyDeviceId; on failure "" is emitted and the
                    // field keeps whatever it held before.
                    if(code == 0){
                        tyDeviceId = data;
                        subscriber.onNext(data);
                    } else {
                        subscriber.onNext("");
                    }
                    // Completes in both branches so that the zip can finish.
                    subscriber.onCompleted();
                }
            });
        }
    });

    /**
     * Application Create 之后
     */
    public void onApplicationCreate(Application application){
        // A new Bundle is created on each call, so parameters stored in an earlier bundle are no
        // longer used.
        defaultParamsBundle = new Bundle();
    }

    /**
     * Activity onCreate 之后
     */
    public synchronized void onActivityCreate(Activity activity){
        // Fetched on every call, before the mCreated check, so the handle is set even on repeat
        // calls.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);
        setDefaultEventParameters();
        if(mCreated)
            return;
        monitorAndReportRegister();
        monitorAndReportFBLogin();
        addFirebaseParams();
        mCreated = true;
    }

    /**
     * 设置firebase通用事件参数
     */
    private void setDefaultEventParameters() {
        // zip waits until both lookups have emitted. The combiner keeps only the fingerprint, and
        // the device id is read from the tyDeviceId field. If neither pair arrives within 20
        // seconds, the timeout switches to a single "".
        Observable.zip(getTyDeviceId, getYDZhiWen, new Func2<String, String, String>() {
            @Override
            public String call(String tyDeviceId, String fingerPrint) {
                return fingerPrint;
            }
        }).timeout(20, TimeUnit.SECONDS,Observable.just(""))
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String zhiWen) {
                        // After a timeout, zhiWen is "", and tyDeviceId is whatever the field
                        // holds, which is null if no lookup has ever succeeded.
                        defaultParamsBundle.putString("device_id", tyDeviceId);
                        defaultParamsBundle.putString("sdk_yidun_device_id", zhiWen);
                        // Sends the whole shared bundle, including any entries added by
                        // setFBDefaultParams before this point.
                        mFirebaseAnalytics.setDefaultEventParameters(defaultParamsBundle);
                    }
                });
    }

    private void addFirebaseParams(){
        mFirebaseAnalytics.getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                // An empty result counts as failure and nothing is cached, so
                // getFirebaseAppInstanceId will query Firebase again later.
                if (task.isSuccessful() && !TextUtils.isEmpty(task.getResult())) {
                    // The id is cached, then added as a tracking segment and as a GA common
                    // parameter, then reported once as its own GA event.
                    firebaseAppInstanceId = task.getResult();
                    TYTracking.getInstance().addSegment("firebase_app_instance_id", firebaseAppInstanceId);
                    SDKParamsBuilder.addGACommonParams("proj_firebase_app_instance_id", firebaseAppInstanceId);
                    GASDKMnanger.getGASDK().track(SDK_C_FIREBASE_APP_INSTANCE_ID_REPORT, SDKParamsBuilder.newInstance()
                            .append("proj_firebase_app_instance_id", firebaseAppInstanceId));
                } else {
                    SDKLog.i("FirebaseAttribution getAppInstanceId failed");
                }
            }
        });
    }

    /**
     * Checks run in order: the cached id, then a missing FirebaseAnalytics handle, then an
     * asynchronous query. The callback gets code 0 with the id on success, or 1 with a message on
     * failure.
     */
    private void getFirebaseAppInstanceId(final SDKCallBack.Extend extend) {
        if(!TextUtils.isEmpty(firebaseAppInstanceId)){
            extend.callback(0, firebaseAppInstanceId);
            return;
        }
        if(mFirebaseAnalytics == null){
            extend.callback(1, "firebase analytics not init");
            return;
        }

        mFirebaseAnalytics.getAppInstanceId().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Exception exception = task.getException();
                    String errMessage;
                    // The task failed but carries no exception, so the message falls back to
                    // "unknown".
                    if (exception == null) {
                        errMessage = "unknown";
                    } else {
                        // For example, "IllegalStateException: reason" is built from the
                        // exception's simple class name and its message.
                        errMessage = exception.getClass().getSimpleName() + ": " + exception.getMessage();
                    }
                    SDKLog.i("FirebaseAttribution getAppInstanceId failed, " + errMessage);
                    extend.callback(1, "get firebase app instance id failed, " + errMessage);
                    return;
                }
                // An empty result is reported as a failure and is not cached.
                if(TextUtils.isEmpty(task.getResult())){
                    extend.callback(1, "get firebase app instance id failed, result is empty, analytics collection may be disabled");
                    return;
                }
                firebaseAppInstanceId = task.getResult();
                extend.callback(0, firebaseAppInstanceId);
            }
        });
    }

    /**
     * Assumes onActivityCreate has already set mFirebaseAnalytics.
     */
    private void setFBUserProperty(String key, String value){
        mFirebaseAnalytics.setUserProperty(key, value);
    }

    /**
     * Like setFBUserProperty, this assumes onActivityCreate has already set mFirebaseAnalytics.
     */
    private void fbEventReport(String eventName, Bundle bundle) {
        SDKLog.d("fbEventReport: eventName:" + eventName);
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * 监测注册并上报
     */
    private void monitorAndReportRegister() {
        UserRegisterManager.checkUserIsRegister(new UserRegisterManager.userRegisterListener() {
            @Override
            public void call(Boolean isNewDevice, String newOldUser) {
                // Only a new device triggers sign_up; the newOldUser argument is ignored.
                if (isNewDevice) {
                    fbEventReport("sign_up", loginEventParamsBundle());
                }
            }
        });
    }

    /**
     * 监测登录并上报
     */
    private void monitorAndReportFBLogin() {
        EventBus.subscribe("LOGIN_SUCCESS_DATA", new EventHandler<LoginInfo>() {

            @Override
            public void call(LoginInfo loginData) {
                // Each LOGIN_SUCCESS_DATA event sets the Firebase user id before logging the login
                // event, so the event is tied to that user.
                mFirebaseAnalytics.setUserId(loginData.userId);
                fbEventReport("login", loginEventParamsBundle());
            }
        });
    }

    /**
     * 注册及登录事件参数
     */
    private Bundle loginEventParamsBundle() {
        // Built anew for each report, so the uid, network and event_time reflect the moment of the
        // event.
        Bundle bundle = new Bundle();
        bundle.putString("userId", SDKWrapper.getInstance().getUid());
        bundle.putString("sdk_f1", tyYDF1);
        bundle.putString("phone_maker", AlriTraUtil.getDeviceProducer());
        bundle.putString("phone_model", AlriTraUtil.getDeviceName());
        bundle.putString("phone_carrier", AlriTraUtil.getPhoneType());
        bundle.putString("network", AlriTraUtil.getNetworkType());
        bundle.putString("os_name", SDKWrapper.getInstance().getPhoneInfo().getOsName());
        // Milliseconds since the epoch, sent as text.
        bundle.putString("event_time", String.valueOf(System.currentTimeMillis()));
        bundle.putString("os_version", SDKWrapper.getInstance().getPhoneInfo().getOsVersion());

        return bundle;
    }

    public void command(LoginEventData.Login data) {
        // Dispatches on thirdExtendInfo; null data or an unknown command is only logged.
        if(data != null && "getFirebaseAppInstanceId".equals(data.thirdExtendInfo)){  //获取firebaseAppInstanceId
            if(data.extend != null){
                getFirebaseAppInstanceId(data.extend);
            } else {
                SDKLog.e("getFirebaseAppInstanceId callback is null!");
            }
        } else if(data != null && "setFBUserProperty".equals(data.thirdExtendInfo)){  //设置UserProperty
            if (data.extras != null) {
                // Entries with an empty key are logged and skipped, and a null value is set as "".
                for (Map.Entry<String, String> entry : data.extras.entrySet()) {
                    if (!TextUtils.isEmpty(entry.getKey())) {
                        String entryValue = entry.getValue();
                        if (entryValue == null) {
                            entryValue = "";
                        }
                        setFBUserProperty(entry.getKey(), entryValue);
                    } else {
                        SDKLog.e("params key is null!");
                    }
                }
            } else {
                SDKLog.e("paramsMap is null!");
            }
        } else{
            SDKLog.i("FirebaseAttribution command function, params error!");
        }

    }

    /**
     * 设置事件事件通用参数及值
     */
    public void setFBDefaultParams(HashMap<String, String> data) {
        // Writes into the shared default bundle and hands it to Firebase again, since Firebase
        // keeps a copy of what setDefaultEventParameters passed it. Like setFBUserProperty, this
        // assumes onActivityCreate has already set mFirebaseAnalytics.
        processParamMap(defaultParamsBundle, data);
        mFirebaseAnalytics.setDefaultEventParameters(defaultParamsBundle);
    }

    /**
     * firebase 事件上报
     */
    public void onFBEventReport(String eventName, HashMap<String, String> data){
        // Each report gets its own Bundle, so entries from one report never carry over to another.
        Bundle bundle = new Bundle();
        processParamMap(bundle, data);
        fbEventReport(eventName, bundle);
    }

    /**
     * firebase 事件上报
     */
    public void onFBEventReportObject(String eventName, Map<String, Object> data){
        Bundle bundle = new Bundle();
        processObjectParamMap(bundle, data);
        fbEventReport(eventName, bundle);
    }

    /**
     * 处理 String 类型参数
     */
    private void processParamMap(Bundle bundle, HashMap<String, String> paramsMap){
        // Empty keys are skipped with a log, and null values become "", so every accepted key ends
        // up in the bundle.
        if (paramsMap != null) {
            for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey())) {
                    String entryValue = entry.getValue();
                    if (entryValue == null) {
                        entryValue = "";
                    }
                    bundle.putString(entry.getKey(), entryValue);
                } else {
                    SDKLog.e("params key is null!");
                }
            }
        } else {
            SDKLog.i("paramsMap is null");
        }
    }

    /**
     * 处理 object 类型参数
     * 不支持的类型转换为String
     */
    private void processObjectParamMap(Bundle bundle, Map<String, Object> paramsMap){
        // Supported boxed types go to typed putters, and anything else is stored as text. For
        // example, 5L is stored through putLong, while a Short 3 falls through to String.valueOf
        // and is stored as "3".
        if (paramsMap != null) {
            for (Map.Entry<String, Object> entry : paramsMap.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey())) {
                    Object entryValue = entry.getValue();
                    // A null value is kept as "" rather than dropped.
                    if (entryValue == null) {
                        bundle.putString(entry.getKey(), "");
                    } else if(entryValue instanceof String){
                        bundle.putString(entry.getKey(), (String) entryValue);
                    } else if(entryValue instanceof Long){
                        bundle.putLong(entry.getKey(), (Long) entryValue);
                    } else if(entryValue instanceof Integer){
                        bundle.putInt(entry.getKey(), (Integer) entryValue);
                    }else if(entryValue instanceof Double){
                        bundle.putDouble(entry.getKey(), (Double) entryValue);
                    } else if(entryValue instanceof Float){
                        bundle.putFloat(entry.getKey(), (Float) entryValue);
                    } else if(entryValue instanceof Boolean){
                        bundle.putBoolean(entry.getKey(), (Boolean) entryValue);
                    } else {
                        bundle.putString(entry.getKey(), String.valueOf(entryValue));
                    }
                } else {
                    SDKLog.e("params key is null!");
                }
            }
        } else {
            SDKLog.i("paramsMap is null");
        }
    }
}
