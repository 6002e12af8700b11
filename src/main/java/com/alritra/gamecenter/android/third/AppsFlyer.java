/*
 * Connects the game SDK to the AppsFlyer library. It starts the library, passes its attribution
 * callbacks on to the SDK's own tracking, and logs register, login, custom and ad-revenue events.
 * onApplicationCreate must run before onActivityCreate, because it creates the additional-data map
 * that the delayed start step and setAfAdditionalData write into. onActivityCreate stores the
 * activity and publishes ids as tracking segments. It then hooks register and login reporting and
 * holds the library start until two device-id lookups finish or 20 seconds pass. The device-id
 * fields those lookups fill are shared with the register and login event parameters.
 */
package com.alritra.gamecenter.android.third;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import com.appsflyer.AFAdRevenueData;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.MediationNetwork;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.alritra.gamecenter.android.thirdSDK.manager.ThirdSDKManager;
import com.alritra.gamesdk.adtrack.TYThirdPramProvider;
import com.alritra.gamesdk.adtrack.TYTracking;
import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.data.IDMappingManager;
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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func2;

public class AppsFlyer {
    /**
     * Keys read from the ad-revenue parameter map. The currency alias is only consulted when the
     * primary currency key is empty, and all five keys are stripped before the remaining entries
     * become additional parameters.
     */
    private static final String AD_REVENUE_MONETIZATION_NETWORK = "monetizationNetwork";
    private static final String AD_REVENUE_CURRENCY = "currencyIso4217Code";
    private static final String AD_REVENUE_CURRENCY_ALIAS = "currency";
    private static final String AD_REVENUE_REVENUE = "revenue";
    private static final String AD_REVENUE_MEDIATION_NETWORK = "mediationNetwork";

    /**
     * Holds the library's uid, read in addAFParams. It stays null until onActivityCreate runs, and
     * command hands back whatever it holds at that moment.
     */
    private String appsFlyerId;
    private HashMap<String, Object> afAdditionalData;
    /**
     * Filled asynchronously by the device-id and fingerprint lookups. They start as empty strings,
     * so a register or login event logged before the lookups finish carries empty values for them.
     */
    private String tyDeviceId = "";
    private String tyYDF1 = "";
    private String tyYDDid = "";
    /**
     * Registered by the tracking layer through waitThirdPram and called once the Google id
     * arrives. If the id arrives first, the tracking layer sees isGetGoogleIdCompleted already
     * true instead.
     */
    private SDKCallBack<Boolean> getGoogleIdCallBack;
    private Activity activity;
    private Boolean isGetGoogleIdCompleted = false;

    public void onApplicationCreate(Application application) {
        // The same configured dev key is read again in appsFlyerStart.
        AppsFlyerLib.getInstance().init(ThirdSDKManager.getString("ty_appsflyer_dev_key"), new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> map) {
                // Every conversion key gets an af_ prefix: "media_source" becomes
                // "af_media_source". Values go through String.valueOf, so a null value is sent as
                // "null", and a null map sends only sdk_event_type.
                HashMap<String, String> paramsMap = new HashMap<>();
                if (null != map) {
                    for (String key : map.keySet()) {
                        paramsMap.put("af_" + key, String.valueOf(map.get(key)));
                    }
                }

                GASDKMnanger.getGASDK().track("sdk_c_channel_conversion_data_succ", SDKParamsBuilder.newInstance()
                        .append(paramsMap)
                        .append("sdk_event_type", "normal"));
            }

            @Override
            public void onConversionDataFail(String error) {
                GASDKMnanger.getGASDK().track("sdk_c_channel_conversion_data_fail", SDKParamsBuilder.newInstance()
                        .append("sdk_error_msg", error)
                        .append("sdk_event_type", "abnormal"));
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> map) {
                HashMap<String, String> paramsMap = new HashMap<>();
                if (null != map) {
                    for (String key : map.keySet()) {
                        paramsMap.put("af_" + key, String.valueOf(map.get(key)));
                    }
                }

                GASDKMnanger.getGASDK().track("sdk_c_channel_app_open_attribution", SDKParamsBuilder.newInstance()
                        .append(paramsMap)
                        .append("sdk_event_type", "normal"));
            }

            @Override
            public void onAttributionFailure(String error) {
                GASDKMnanger.getGASDK().track("sdk_c_channel_attribution_fail", SDKParamsBuilder.newInstance()
                        .append("sdk_error_msg", error)
                        .append("sdk_event_type", "abnormal"));
            }
        }, application);
        // Created only here, so onActivityCreate and setAfAdditionalData depend on this method
        // having run first.
        afAdditionalData = new HashMap<>();
    }

    public void onActivityCreate(Activity activity) {
        // Must be stored before addAFParams, which reads the library uid with it, and before any
        // event logging uses it.
        this.activity = activity;

        addAFParams();
        monitorAndReportAFRegister();
        monitorAndReportAFLogin();
        waitAndReportAFStart();

        // Lets the tracking layer either poll whether the Google id is ready or leave a callback
        // to be told later; getGoogleId below completes both paths.
        TYTracking.getInstance().setThirdTrackPram(new TYThirdPramProvider() {
            @Override
            public boolean isGetThirdPramCompleted() {
                return isGetGoogleIdCompleted;
            }

            @Override
            public void waitThirdPram(SDKCallBack<Boolean> thirdSDKCallBack) {
                getGoogleIdCallBack = thirdSDKCallBack;
            }
        });

        getGoogleId();
    }

    /**
     * 延迟上报，获取设备ID和易盾字段
     */
    private void waitAndReportAFStart() {
        // Both lookups are subscribed together, and zip emits once each has produced a value,
        // passing on only the fingerprint id. If either lookup has not emitted within 20 seconds,
        // the timeout swaps in a single empty string, so the start step still runs with an empty
        // fingerprint id.
        Observable.zip(getTyDeviceId, getYDZhiWen, new Func2<String, String, String>() {
            @Override
            public String call(String androidId, String yiDunId) {
                return yiDunId;
            }
        }).timeout(20, TimeUnit.SECONDS, Observable.just(""))
                .subscribe(new Subscriber<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onNext(String fingerPoint) {
                        // Reads the device id from the field set inside the lookup, not from the
                        // zipped value, so after a timeout it may still be the initial empty
                        // string.
                        afAdditionalData.put("device_id", tyDeviceId);
                        afAdditionalData.put("sdk_f1", tyYDF1);
                        afAdditionalData.put("sdk_yidun_device_id", fingerPoint);
                        AppsFlyerLib.getInstance().setAdditionalData(afAdditionalData);
                        appsFlyerStart();
                    }

                });
    }

    private void getGoogleId() {
        SDKWrapper.getInstance().getDeviceId(new SDKCallBack.DeviceInfo() {
            @Override
            public void onGoogleId(String googleId) {
                TYTracking.getInstance().addSegment("google_id", googleId);

                // The flag is set before the callback is checked, so a provider polling later sees
                // completion even when no callback was registered.
                isGetGoogleIdCompleted = true;
                if (getGoogleIdCallBack != null) {
                    getGoogleIdCallBack.call(0, isGetGoogleIdCompleted, "");
                }
            }

            @Override
            public void onFingerPointId(String fingerPointId) {

            }

            @Override
            public void onOriginalDeviceID(String deviceId) {

            }

            @Override
            public void onOaid(String oaid) {

            }


        });
    }

    /**
     * Cold observable: the fingerprint query only runs when the zip subscribes to it. On success
     * it stores both fingerprint fields for later event parameters and emits the device-id part.
     */
    private final Observable<String> getYDZhiWen = Observable.create(new Observable.OnSubscribe<String>() {
        @Override
        public void call(final Subscriber<? super String> subscriber) {
            SDKWrapper.getInstance().getYiDunZhiWenInfo(new SDKCallBack.FingerPointInfo() {
                @Override
                public void onFingerPointInfo(int errorCode, String data, String msg) {
                    if (errorCode == 0) {
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            tyYDF1 = jsonObject.optString("sdk_f1");
                            tyYDDid = jsonObject.optString("sdk_yidun_device_id");
                            subscriber.onNext(tyYDDid);
                            subscriber.onCompleted();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // A failed query still emits an empty string and completes, so the zip can
                        // proceed without waiting for the timeout.
                        subscriber.onNext("");
                        subscriber.onCompleted();
                        SDKLog.i("AppsFlyer getYDZhiWen failed, code: " + errorCode + ", msg: " + msg);
                    }
                }
            });
        }
    });

    /**
     * Cold observable that emits the device id on result code 0 and an empty string otherwise,
     * always completing afterwards so the zip is never left waiting on it.
     */
    private final Observable<String> getTyDeviceId = Observable.create(new Observable.OnSubscribe<String>() {
        @Override
        public void call(final Subscriber<? super String> subscriber) {
            SDKWrapper.getInstance().getDeviceId(new SDKCallBack.Base1() {
                @Override
                public void callback(int resultCode, String androidId) {
                    if (resultCode == 0) {
                        tyDeviceId = androidId;
                        subscriber.onNext(androidId);
                    } else {
                        subscriber.onNext("");
                    }
                    subscriber.onCompleted();
                }
            });
        }
    });

    /**
     * Reached only from the zip subscriber, after the additional data has been handed to the
     * library.
     */
    private void appsFlyerStart() {
        String devKey = ThirdSDKManager.getString("ty_appsflyer_dev_key");
        AppsFlyerLib.getInstance().start(this.activity, devKey, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                SDKLog.i("appsFlyer start onSuccess");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                SDKLog.i("appsFlyer start onError, errorCode: " + errorCode + ", errorMsg: " + errorMsg);

            }
        });
    }

    private void monitorAndReportAFRegister() {
        UserRegisterManager.checkUserIsRegister(new UserRegisterManager.userRegisterListener() {
            @Override
            public void call(Boolean isRegister, String msg) {
                // Logs the registration event only when the check reports the user as registered;
                // nothing is sent otherwise.
                if (isRegister) {
                    reportRegister();
                }
            }
        });
    }

    private void monitorAndReportAFLogin() {
        EventBus.subscribe("LOGIN_SUCCESS_DATA", new EventHandler<LoginInfo>() {
            @Override
            public void call(LoginInfo info) {
                SDKLog.i("AppsFlyer received login success data...");
                // The customer user id is set before the login event is logged, so it is already
                // in place when af_login goes out. This runs again on every login-success event.
                setUserId();
                reportLogin();
            }
        });
    }

    private void reportRegister() {
        AppsFlyerLib.getInstance().logEvent(activity, "af_complete_registration", loginEventParamsMap(), new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                SDKLog.i("appsFlyer report register onSuccess");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                SDKLog.i("appsFlyer report register onError, errorCode: " + errorCode + ", errorMsg: " + errorMsg);
            }
        });
    }

    private void reportLogin() {
        AppsFlyerLib.getInstance().logEvent(activity, "af_login", loginEventParamsMap(), new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                SDKLog.i("appsFlyer report login onSuccess");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                SDKLog.i("appsFlyer report login onError, errorCode: " + errorCode + ", errorMsg: " + errorMsg);
            }
        });
    }

    private void setUserId() {
        AppsFlyerLib.getInstance().setCustomerUserId(SDKWrapper.getInstance().getUid());
    }

    /**
     * Built fresh on each call, so it reflects the current uid and whichever fingerprint and
     * device-id values the lookups have stored so far.
     */
    private HashMap<String, Object> loginEventParamsMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("userId", SDKWrapper.getInstance().getUid());
        map.put("sdk_f1", tyYDF1);
        map.put("device_id", tyDeviceId);
        map.put("sdk_yidun_device_id", tyYDDid);
        map.put("phone_maker", AlriTraUtil.getDeviceProducer());
        map.put("phone_model", AlriTraUtil.getDeviceName());
        map.put("phone_carrier", AlriTraUtil.getPhoneType());
        map.put("network", AlriTraUtil.getNetworkType());
        map.put("os_name", SDKWrapper.getInstance().getPhoneInfo().getOsName());
        // Milliseconds since the epoch, sent as a string.
        map.put("event_time", String.valueOf(System.currentTimeMillis()));
        map.put("os_version", SDKWrapper.getInstance().getPhoneInfo().getOsVersion());
        return map;
    }

    private void addAFParams() {
        // Reads the uid through the stored activity, then exposes it to tracking as a segment and
        // to the GA common parameters under separate keys.
        appsFlyerId = AppsFlyerLib.getInstance().getAppsFlyerUID(activity);
        TYTracking.getInstance().addSegment("af_app_id", SDKWrapper.getInstance().getPackageName());
        TYTracking.getInstance().addSegment("af_device_id", appsFlyerId);
        TYTracking.getInstance().addSegment("google_id", IDMappingManager.instance().getGoogleId());

        TYTracking.getInstance().addSegment("sdk_os_version", SDKWrapper.getInstance().getPhoneInfo().getOsVersion());
        SDKParamsBuilder.addGACommonParams("proj_af_device_id", appsFlyerId);
    }

    public void command(LoginEventData.Login request) {
        // Answers only a request whose thirdExtendInfo is exactly "getAFUId" and which carries a
        // callback, replying with result code 0 and the stored uid; any other request is only
        // logged.
        if (null == request || null == request.extend || !"getAFUId".equals(request.thirdExtendInfo)) {
            SDKLog.i("AppsFlyer command function, params error!");
        } else {
            request.extend.callback(0, appsFlyerId);
        }
    }

    /**
     * 设置afAdditionalData
     */
    public void setAfAdditionalData(HashMap<String, String> paramsMap) {
        // The library keeps a copy, so the merged data is handed to it again: it goes with every
        // later event, before or after the start step.
        processParamMap(afAdditionalData, paramsMap);
        AppsFlyerLib.getInstance().setAdditionalData(afAdditionalData);
    }

    /**
     * af事件上报
     */
    public void onAFEventReport(String eventName, HashMap<String, String> paramsMap) {
        // Custom events get their own map, so the entries never leak into afAdditionalData.
        HashMap<String, Object> map = new HashMap<>();
        processParamMap(map, paramsMap);

        AppsFlyerLib.getInstance().logEvent(activity, eventName, map, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                SDKLog.i("af上报成功");
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                SDKLog.i("af上报失败，code：" + errorCode + ", msg: " + errorMsg);
            }
        });
    }


    public void onAFAdRevenueReport(HashMap<String, String> paramsMap) {
        SDKLog.d("onAFAdRevenueReport, paramsMap:" + paramsMap);
        if (paramsMap == null) {
            SDKLog.e("af ad revenue paramsMap is null");
            return;
        }

        String monetizationNetwork = paramsMap.get(AD_REVENUE_MONETIZATION_NETWORK);
        String currency = paramsMap.get(AD_REVENUE_CURRENCY);
        // Falls back to the alias key when the primary currency key is missing or empty:
        // {"currency":"USD"} yields "USD".
        if (TextUtils.isEmpty(currency)) {
            currency = paramsMap.get(AD_REVENUE_CURRENCY_ALIAS);
        }
        String revenueValue = paramsMap.get(AD_REVENUE_REVENUE);
        if (TextUtils.isEmpty(monetizationNetwork)
                || TextUtils.isEmpty(currency)
                || TextUtils.isEmpty(revenueValue)) {
            SDKLog.e("af ad revenue required params missing");
            return;
        }

        // A revenue string such as "0.0125" parses to 0.0125; a non-numeric string such as "abc"
        // logs and drops the whole report.
        double revenue;
        try {
            revenue = Double.parseDouble(revenueValue);
        } catch (NumberFormatException e) {
            SDKLog.e("af ad revenue revenue invalid: " + revenueValue);
            return;
        }

        // Copy first so the caller's map is untouched. For {monetizationNetwork:x, currency:USD,
        // revenue:0.5, placement:p}, only {placement:p} is left as additional parameters.
        HashMap<String, String> extendsParamMap = new HashMap<>(paramsMap);
        extendsParamMap.remove(AD_REVENUE_MONETIZATION_NETWORK);
        extendsParamMap.remove(AD_REVENUE_MEDIATION_NETWORK);
        extendsParamMap.remove(AD_REVENUE_CURRENCY);
        extendsParamMap.remove(AD_REVENUE_CURRENCY_ALIAS);
        extendsParamMap.remove(AD_REVENUE_REVENUE);

        HashMap<String, Object> additionalParameters = new HashMap<>();
        processParamMap(additionalParameters, extendsParamMap);

        AFAdRevenueData adRevenueData = new AFAdRevenueData(
                monetizationNetwork,
                parseMediationNetwork(paramsMap.get(AD_REVENUE_MEDIATION_NETWORK)),
                currency,
                revenue
        );
        // The library's own validation is the last gate; when it fails, nothing is logged to the
        // library.
        if (!adRevenueData.areAllFieldsValid()) {
            SDKLog.e("af ad revenue data invalid");
            return;
        }

        AppsFlyerLib.getInstance().logAdRevenue(adRevenueData, additionalParameters);
        SDKLog.i("af广告收入上报完成， adRevenueData:" + adRevenueData);
        SDKLog.i("af广告收入上报完成， finalMap:" + additionalParameters);
    }

    /**
     * Matches case-insensitively, ignoring underscores, hyphens and spaces, against each
     * constant's name and its value. "Google AdMob" and "google_admob" both normalize to
     * "googleadmob" and would match a constant named GOOGLE_ADMOB. An empty input silently yields
     * CUSTOM_MEDIATION, while an unmatched one logs before falling back to it.
     */
    private MediationNetwork parseMediationNetwork(String value) {
        if (!TextUtils.isEmpty(value)) {
            String normalized = normalizeMediationNetworkName(value);
            for (MediationNetwork candidate : MediationNetwork.values()) {
                if (normalizeMediationNetworkName(candidate.name()).equals(normalized)
                        || normalizeMediationNetworkName(candidate.getValue()).equals(normalized)) {
                    return candidate;
                }
            }
            SDKLog.i("af ad revenue mediationNetwork invalid, use customMediation: " + value);
        }
        return MediationNetwork.CUSTOM_MEDIATION;
    }

    private String normalizeMediationNetworkName(String value) {
        // Locale.US keeps lowercasing stable regardless of the device locale, so "IRON-SOURCE"
        // always becomes "ironsource".
        return value == null ? "" : value.replace("_", "").replace("-", "").replace(" ", "").toLowerCase(Locale.US);
    }

    /**
     * 将参数转存到目标map
     */
    private void processParamMap(HashMap<String, Object> map, HashMap<String, String> paramsMap) {
        // Copies entries into the target, skipping null or empty keys and turning null values into
        // "". Existing target keys are overwritten, and keys absent from paramsMap are kept, so
        // repeated setAfAdditionalData calls merge rather than replace.
        if (null != paramsMap) {
            for (Map.Entry<String, String> entry : paramsMap.entrySet()) {
                if (!TextUtils.isEmpty(entry.getKey())) {
                    map.put(entry.getKey(), (entry.getValue() == null ? "" : entry.getValue()));
                } else {
                    SDKLog.e("params key is null!");
                }
            }
        } else {
            SDKLog.i("paramsMap is null");
        }
    }
}
