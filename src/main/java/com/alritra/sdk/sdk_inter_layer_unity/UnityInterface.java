/*
 * Bridges calls from the Unity C# layer to the single TyPlatform instance. Each static method
 * takes strings from Unity and turns JSON arguments into parameter objects, using a shared Gson or
 * org.json, before forwarding the call. Most calls are queued onto the UI thread through
 * ThreadUtil. Lifecycle forwarding, the custom-key lookup, two crash-report calls and the
 * certification calls run straight on the caller's thread. Results come back asynchronously:
 * anonymous callbacks capture the caller's callbackId and post a success or failure message under
 * that id through UnityCallbackUtil, which lets Unity match each reply to its request.
 */
package com.alritra.sdk.sdk_inter_layer_unity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.alritra.sdk.sdk_inter_layer.LogUtil;
import com.alritra.sdk.sdk_inter_layer.TyPlatform;
import com.alritra.sdk.sdk_inter_layer.interfaces.BaseCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.BindCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.CheckChannelAccountCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.DeviceInfoCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.ExitGameCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.GetCountryCodeCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.GetGoogleAgeCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.LocalDeliverListener;
import com.alritra.sdk.sdk_inter_layer.interfaces.LoginCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.LogoutCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.OutsideRwdListener;
import com.alritra.sdk.sdk_inter_layer.interfaces.PayCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.PushInterface;
import com.alritra.sdk.sdk_inter_layer.interfaces.RegisterAiHelpAsyncEventListener;
import com.alritra.sdk.sdk_inter_layer.interfaces.SendCodeCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.ShareCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.SurveyInterface;
import com.alritra.sdk.sdk_inter_layer.interfaces.UpdateEmailPwdCallback;
import com.alritra.sdk.sdk_inter_layer.params.AiHelpLoginParams;
import com.alritra.sdk.sdk_inter_layer.params.InitParams;
import com.alritra.sdk.sdk_inter_layer.params.PayParams;
import com.alritra.sdk.sdk_inter_layer.params.ShareParams;
import com.alritra.sdk.sdk_inter_layer.params.ShowAiHelpParams;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static. Apart from the lazily created Gson, the class keeps no state between
 * calls, and each asynchronous reply is routed only by the callbackId captured when the call was
 * made.
 */
public class UnityInterface {
    private static final String TAG = "UnityInterface";
    /**
     * Shared by every Gson-based parse in this class and read only through getGson, which creates
     * it on first use.
     */
    private static Gson mGson;
    /**
     * Obtained once when the class is loaded, so every method below talks to the same platform
     * object.
     */
    private static final TyPlatform tyPlatform = TyPlatform.getInstance();

    /**
     * 初始化typlatform
     */
    public static void onApplicationCreate(Application application){
        // This and the lifecycle forwarders below call straight through on the caller's thread,
        // with no hop to the UI thread and no reply to Unity. The platform therefore sees
        // lifecycle events in exactly the order the host invokes them.
        tyPlatform.onApplicationCreate(application);
    }

    public static void onAttachBaseContext(Application application,Context base){
        // Both the application and the base context are passed on unchanged.
        tyPlatform.onAttachBaseContext(application,base);
    }

    public static void onActivityCreate(Activity activity){
        tyPlatform.onActivityCreate(activity);
    }

    public static void onActivityStart(Activity activity){
        tyPlatform.onActivityStart(activity);
    }

    public static void onActivityRestart(Activity activity){
        tyPlatform.onActivityRestart(activity);
    }

    public static void onActivityResume(Activity activity){
        tyPlatform.onActivityResume(activity);
    }

    public static void onActivityPause(Activity activity){
        tyPlatform.onActivityPause(activity);
    }

    public static void onActivityStop(Activity activity) {
        tyPlatform.onActivityStop(activity);
    }

    public static void onActivityDestroy(Activity activity){
        tyPlatform.onActivityDestroy(activity);
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        tyPlatform.onNewIntent(activity, intent);
    }

    public static void onResult(Activity activity,
                                int requestCode,
                                int resultCode,
                                Intent data) {
        // Nothing here filters by requestCode, so every activity result the host hands over
        // reaches the platform untouched.
        tyPlatform.onResult(activity, requestCode, resultCode, data);
    }

    /**
     * Parsing, platform init and listener registration all happen inside the queued task.
     * Malformed argJson therefore throws on the UI thread rather than back into the Unity caller,
     * and UnityPlayer.currentActivity is read when the task runs, not when init was called.
     */
    public static void init(final String argJson, final String callbackId) {
        LogUtil.d(TAG, "init, argJson:" + argJson);
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                InitParams params = getGson().fromJson(argJson, InitParams.class);
                tyPlatform.init(params, UnityPlayer.currentActivity);

                // This listener is not tied to callbackId. It posts under the fixed id
                // "AutoLogoutResult", so Unity must listen on that id for these results. Each init
                // call registers it again.
                tyPlatform.setAutoLogoutResultListener(new LogoutCallback() {
                    @Override
                    public void onSucc(int code, String msg) {
                        LogUtil.d(TAG, "AutoLogoutResult, onSucc, msg:" + msg);
                        UnityCallbackUtil.postSuccMsgToUnity("AutoLogoutResult", msg);
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        LogUtil.d(TAG, "AutoLogoutResult, onFail,code:" + code + ", msg:" + msg);
                        UnityCallbackUtil.postFailMsgToUnity("AutoLogoutResult", code, msg);
                    }
                });

                // Posted as soon as tyPlatform.init returns. No outcome is read from init, so this
                // reply only confirms that the task ran.
                UnityCallbackUtil.postSuccMsgToUnity(callbackId, "init succ");
            }
        });
    }

    public static void updateServerUrl(final String serverUrl) {
        LogUtil.d(TAG, "updateServerUrl:" + serverUrl);
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.updateServerUrl(serverUrl);
            }
        });
    }

    /**
     * The platform's msg is forwarded as-is on success. On failure, its code and msg are forwarded
     * unchanged.
     */
    public static void getServerTime(final String callbackId) {
        LogUtil.d(TAG, "getServerTime, callbackId:" + callbackId);
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.getServerTime(new BaseCallback() {
                    @Override
                    public void onSucc(int code, String msg) {
                        LogUtil.d(TAG, "getServerTime, onSucc, msg:" + msg);
                        UnityCallbackUtil.postSuccMsgToUnity(callbackId, msg);
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        LogUtil.d(TAG, "getServerTime, onFail, code:" + code + ", msg:" + msg);
                        UnityCallbackUtil.postFailMsgToUnity(callbackId, code, msg);
                    }
                });
            }
        });
    }

    public static void updateServerUrlList(final String serverUrls) {
        LogUtil.d(TAG, "updateServerUrlList:" + serverUrls);
        // The JSON array, for example ["a","b"], is parsed on the caller's thread before queuing.
        // A malformed list therefore throws back to Unity and nothing is queued.
        final String [] serverUrlArray = getGson().fromJson(serverUrls, String[].class);
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.updateServerUrlList(serverUrlArray);
            }
        });
    }

    public static void setHttpDnsIps(final String ipsJson) {
        LogUtil.d(TAG, "setHttpDnsIps:" + ipsJson);
        // Parsed the same way as the URL list: a JSON string array is decoded on the caller's
        // thread and handed over as a String[] once the task runs.
        final String [] ips = getGson().fromJson(ipsJson, String[].class);
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.setHttpDnsIps(ips);
            }
        });
    }

    public static void silentLogin(final String callbackId) {
        LogUtil.d(TAG, "silentLogin, callbackId:" + callbackId);
        // The callback is built before the hop so the queued task only has to pass it along. Both
        // paths log and then post under callbackId.
        final LoginCallback callback = new LoginCallback() {
            @Override
            public void onSucc(int code, String msg) {
                LogUtil.d(TAG, "silentLogin, onSucc, msg:" + msg);
                UnityCallbackUtil.postSuccMsgToUnity(callbackId, msg);
            }

            @Override
            public void onFail(int code, String msg) {
                LogUtil.d(TAG, "silentLogin, onFail,code:" + code + ", msg:" + msg);
                UnityCallbackUtil.postFailMsgToUnity(callbackId, code, msg);
            }
        };

        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.silentLogin(callback);
            }
        });
    }

    public static void silentLoginWithParam(final String inputJson, final String callbackId) {
        // inputJson carries the login token, so it is kept out of the log
        LogUtil.d(TAG, "silentLoginWithParam, callbackId:" + callbackId);
        final LoginCallback callback = new LoginCallback() {
            @Override
            public void onSucc(int code, String msg) {
                LogUtil.d(TAG, "silentLoginWithParam, onSucc, msg:" + msg);
                UnityCallbackUtil.postSuccMsgToUnity(callbackId, msg);
            }

            @Override
            public void onFail(int code, String msg) {
                LogUtil.d(TAG, "silentLoginWithParam, onFail,code:" + code + ", msg:" + msg);
                UnityCallbackUtil.postFailMsgToUnity(callbackId, code, msg);
            }
        };
        JsonObject jsonObject = getGson().fromJson(inputJson, JsonObject.class);
        // Only the "token" member is read. Gson's get returns null for a missing member, so
        // getAsString would throw on the caller's thread before anything is queued. That makes
        // "token" a required member of inputJson.
        final String token = jsonObject.get("token").getAsString();
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The overload that takes a token; silentLogin above uses the form with only a
                // callback.
                tyPlatform.silentLogin(token, callback);
            }
        });
    }

    /**
     * Same reply shape as the silent logins: success carries msg, and failure carries the
     * platform's code and msg, both under callbackId.
     */
    public static void login(final String callbackId) {
        LoginCallback callback = new LoginCallback() {
            @Override
            public void onSucc(int code, String msg) {
                LogUtil.d(TAG, "login, onSucc, msg:" + msg);
                UnityCallbackUtil.postSuccMsgToUnity(callbackId, msg);
            }

            @Override
            public void onFail(int code, String msg) {
                LogUtil.d(TAG, "login, onFail,code:" + code + ", msg:" + msg);
                UnityCallbackUtil.postFailMsgToUnity(callbackId, code, msg);
            }
        };
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.login(callback);
            }
        });
    }

    /**
     * type is forwarded without any check, so which values are accepted is decided by the
     * platform.
     */
    public static void loginByType(String type, String callbackId) {
        LogUtil.d(TAG, "loginByType, start.");
        LoginCallback callback = new LoginCallback() {
            @Override
            public void onSucc(int code, String msg) {
                LogUtil.d(TAG, "loginByType, onSucc, msg:" + msg);
                UnityCallbackUtil.postSuccMsgToUnity(callbackId, msg);
            }

            @Override
            public void onFail(int code, String msg) {
                LogUtil.d(TAG, "loginByType, onFail,code:" + code + ", msg:" + msg);
                UnityCallbackUtil.postFailMsgToUnity(callbackId, code, msg);
            }
        };
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.loginByType(type, callback);
            }
        });
    }

    /**
     * extraJson is not parsed here. It reaches the platform as a raw string, so its format is
     * checked only there.
     */
    public static void loginByTypeWithExtra(String type, String extraJson, String callbackId) {
        LogUtil.d(TAG, "loginByTypeWithExtra, start.");
        LoginCallback callback = new LoginCallback() {
            @Override
            public void onSucc(int code, String msg) {
                LogUtil.d(TAG, "loginByTypeWithExtra, onSucc, msg:" + msg);
                UnityCallbackUtil.postSuccMsgToUnity(callbackId, msg);
            }

            @Override
            public void onFail(int code, String msg) {
                LogUtil.d(TAG, "loginByTypeWithExtra, onFail,code:" + code + ", msg:" + msg);
                UnityCallbackUtil.postFailMsgToUnity(callbackId, code, msg);
            }
        };
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.loginByTypeWithExtra(type, extraJson, callback);
            }
        });
    }

    /**
     * The callback is final and built outside the task. Results go only to the callbackId given
     * here.
     */
    public static void logout(final String callbackId) {
        final LogoutCallback logoutCallback = new LogoutCallback() {
            @Override
            public void onSucc(int code, String msg) {
                LogUtil.d(TAG, "logout, onSucc, msg:" + msg);
                UnityCallbackUtil.postSuccMsgToUnity(callbackId, msg);
            }

            @Override
            public void onFail(int code, String msg) {
                LogUtil.d(TAG, "logout, onFail,code:" + code + ", msg:" + msg);
                UnityCallbackUtil.postFailMsgToUnity(callbackId, code, msg);
            }
        };
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.logout(logoutCallback);
            }
        });
    }

    /**
     * Fire-and-forget: no callbackId is taken and nothing is posted back to Unity.
     */
    public static void clearChannelLoginState(String type) {
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.clearChannelLoginState(type);
            }
        });
    }

    /**
     * Three platform outcomes map onto two reply kinds. Only a confirmed exit is a success, with
     * msg "onUserConfirmExit". A platform without its own confirm dialog fails with code 1, and a
     * user cancel fails with code 2, so Unity tells the two failures apart by code.
     */
    public static void exitGame(final String callbackId) {
        ExitGameCallback exitGameCallback = new ExitGameCallback() {
            @Override
            public void onSDKWithoutExitConfirmUI() {
                LogUtil.d(TAG, "exitGame, onSDKWithoutExitConfirmUI");
                UnityCallbackUtil.postFailMsgToUnity(callbackId, 1, "onSDKWithoutExitConfirmUI");
            }

            @Override
            public void onUserConfirmExit() {
                LogUtil.d(TAG, "exitGame, onUserConfirmExit");
                UnityCallbackUtil.postSuccMsgToUnity(callbackId, "onUserConfirmExit");
            }

            @Override
            public void onUserCancelExit() {
                LogUtil.d(TAG, "exitGame, onUserCancelExit");
                UnityCallbackUtil.postFailMsgToUnity(callbackId, 2, "onUserCancelExit");
            }
        };
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.exitGame("", exitGameCallback);
            }
        });
    }

    /**
     * The Unity-facing name differs from the platform call getSkuDetailsList. The list arrives in
     * msg and is posted without being reparsed.
     */
    public static void getSkuDetailList(String callbackId) {
        BaseCallback callback = new BaseCallback() {
            @Override
            public void onSucc(int code, String msg) {
                LogUtil.d(TAG, "getSkuDetailList, onSucc, msg:" + msg);
                UnityCallbackUtil.postSuccMsgToUnity(callbackId, msg);
            }

            @Override
            public void onFail(int code, String msg) {
                LogUtil.d(TAG, "getSkuDetailList, onFail,code:" + code + ", msg:" + msg);
                UnityCallbackUtil.postFailMsgToUnity(callbackId, code, msg);
            }
        };
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.getSkuDetailsList(callback);
            }
        });
    }

    public static void charge(String argJson, String callbackId) {
        // Parsed on the caller's thread. The PayCallback is then attached to the params object
        // itself, so the platform reports the payment result through params rather than through a
        // separate argument.
        final PayParams params = getGson().fromJson(argJson, PayParams.class);
        params.payCallback = new PayCallback() {
            @Override
            public void onSucc(int code, String msg) {
                LogUtil.d(TAG, "charge, onSucc, msg:" + msg);
                UnityCallbackUtil.postSuccMsgToUnity(callbackId, msg);
            }

            @Override
            public void onFail(int code, String msg) {
                LogUtil.d(TAG, "charge, onFail, code:" + code + ",msg:" + msg);
                UnityCallbackUtil.postFailMsgToUnity(callbackId, code, msg);
            }
        };
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.charge(params);
            }
        });
    }

    /**
     * Follows the same steps as charge but calls tyPlatform.pay. It also logs argJson and the
     * parsed params before the callback is attached.
     */
    public static void pay(String argJson, String callbackId) {
        final PayParams params = getGson().fromJson(argJson, PayParams.class);
        LogUtil.d(TAG, "pay, argJson:" + argJson + ",params:" + params + ",callbackId:" + callbackId);
        params.payCallback = new PayCallback() {
            @Override
            public void onSucc(int code, String msg) {
                LogUtil.d(TAG, "pay, onSucc, msg:" + msg );
                UnityCallbackUtil.postSuccMsgToUnity(callbackId, msg);
            }

            @Override
            public void onFail(int code, String msg) {
                LogUtil.d(TAG, "pay, onFail, code:" + code + ",msg:" + msg );
                UnityCallbackUtil.postFailMsgToUnity(callbackId, code, msg);
            }
        };
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.pay(params);
            }
        });
    }

    /**
     * Two ids are taken, one per event kind. Each event is wrapped as a JSON object and always
     * posted as a success. For example, a received message with type "t" and data "d" posts
     * {"type":"t","data":"d"} under onMessageReceiveCallbackId.
     */
    public static void setMessageListener(String onMessageReceiveCallbackId, String onMessageClickId) {
        PushInterface.MessageHandler handler = new PushInterface.MessageHandler() {
            @Override
            public void onMessageReceive(String type, String data) {
                LogUtil.d(TAG, "setMessageListener.onMessageReceive, type:" + type + ",data:" + data);
                JSONObject object = new JSONObject();
                try {
                    object.put("type", type);
                    object.put("data", data);
                    UnityCallbackUtil.postSuccMsgToUnity(onMessageReceiveCallbackId, object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onMessageClick(String type, String data) {
                LogUtil.d(TAG, "setMessageListener.onMessageClick, type:" + type + ",data:" + data);
                JSONObject object = new JSONObject();
                try {
                    object.put("type", type);
                    object.put("data", data);
                    UnityCallbackUtil.postSuccMsgToUnity(onMessageClickId, object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.setMessageHandler(handler);
            }
        });
    }

    /**
     * Fire-and-forget: eventName and jsonParams are forwarded unparsed and no reply is sent to
     * Unity.
     */
    public static void appsFlyerEventReport(String eventName, String jsonParams) {
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.appsFlyerEventReport(eventName, jsonParams);
            }
        });
    }

    /**
     * Forwards jsonParams as an unparsed string and sends no reply.
     */
    public static void appsFlyerAdRevenueReport(String jsonParams) {
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.appsFlyerAdRevenueReport(jsonParams);
            }
        });
    }

    /**
     * A plain relay with no logging: the platform's msg is passed on success, and its code and msg
     * on failure.
     */
    public static void getAppsFlyerDeviceId(String callbackId) {
        BaseCallback baseCallback = new BaseCallback() {
            @Override
            public void onSucc(int code, String msg) {
                UnityCallbackUtil.postSuccMsgToUnity(callbackId, msg);
            }

            @Override
            public void onFail(int code, String msg) {
                UnityCallbackUtil.postFailMsgToUnity(callbackId, code, msg);
            }
        };
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.getAppsFlyerDeviceId(baseCallback);
            }
        });
    }

    /**
     * The common parameters are handed over as a raw JSON string. This and the neighbouring
     * reporting setters post nothing back.
     */
    public static void setAppsFlyerCommonParam(String jsonParam) {
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.setAppsFlyerCommonParam(jsonParam);
            }
        });
    }

    /**
     * Same fire-and-forget shape as the other event reports: both strings are passed through once
     * the task runs.
     */
    public static void firebaseEventReport(String eventName, String jsonParams) {
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.firebaseEventReport(eventName, jsonParams);
            }
        });
    }

    public static void setFirebaseUserProperty(String jsonParam) {
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.setFirebaseUserProperty(jsonParam);
            }
        });
    }

    public static void setFirebaseCommonParam(String jsonParam) {
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.setFirebaseCommonParam(jsonParam);
            }
        });
    }

    /**
     * keyValuesJson is forwarded unparsed, and no reply is sent.
     */
    public static void gaProfileTrack(String keyValuesJson) {
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.gaProfileTrack(keyValuesJson);
            }
        });
    }

    /**
     * type, event and keyValuesJson all go through unchanged. Validation, if any, happens in the
     * platform.
     */
    public static void gaEventTrack(String type, String event, String keyValuesJson) {
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.gaEventTrack(type, event, keyValuesJson);
            }
        });
    }

    /**
     * Each of the four hooks posts its own success under the same callbackId, so Unity must accept
     * several replies for one id. Each reply is a single-key object such as {"oaid":"x"}, and the
     * key tells which identifier arrived.
     */
    public static void getDeviceInfo(String callbackId) {
        DeviceInfoCallback deviceInfoCallback = new DeviceInfoCallback() {
            @Override
            public void onGADeviceId(String gaDeviceId) {
                JSONObject object = new JSONObject();
                try {
                    object.put("gaDeviceId", gaDeviceId);
                    UnityCallbackUtil.postSuccMsgToUnity(callbackId, object.toString());
                } catch (JSONException e) {
                    // A failed put skips the post for that identifier only; the other hooks are
                    // unaffected.
                    e.printStackTrace();
                }
            }

            @Override
            public void onOaid(String oaid) {
                JSONObject object = new JSONObject();
                try {
                    object.put("oaid", oaid);
                    UnityCallbackUtil.postSuccMsgToUnity(callbackId, object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onGoogleId(String googleId) {
                JSONObject object = new JSONObject();
                try {
                    object.put("googleId", googleId);
                    UnityCallbackUtil.postSuccMsgToUnity(callbackId, object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFingerPointId(String fingerPointId) {
                JSONObject object = new JSONObject();
                try {
                    object.put("fingerPointId", fingerPointId);
                    UnityCallbackUtil.postSuccMsgToUnity(callbackId, object.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.getDeviceInfo(deviceInfoCallback);
            }
        });
    }

    /**
     * Takes a Java listener instead of a callbackId, so events go straight to that listener and
     * nothing is posted to Unity from here. Registration takes effect only once the queued task
     * runs.
     */
    public static void setLocalDeliverListener(LocalDeliverListener listener) {
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.setLocalDeliverListener(listener);
            }
        });
    }

    /**
     * Like setLocalDeliverListener: the listener object is passed through and the registration is
     * queued.
     */
    public static void setOutsideRwdListener(OutsideRwdListener listener) {
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.setOutsideRwdListener(listener);
            }
        });
    }

    /**
     * No callbackId is taken, so the outcome of the permission request is not reported through
     * this method.
     */
    public static void requestNotificationPermission() {
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.requestNotificationPermission();
            }
        });
    }

    /**
     * Arguments are checked on the caller's thread in a fixed order: first channel, then resource.
     * Each failed check posts code -1 and returns without queuing anything. For example,
     * {"channel":"x"} with no resource posts failure -1 "resource is null".
     */
    public static void share(final String argJson, final String callbackId) {
        LogUtil.d(TAG, "share, argJson:" + argJson);
        final ShareParams shareParams = getGson().fromJson(argJson, ShareParams.class);

        // Null and empty channel are treated alike and both fail with the same message.
        if (shareParams.channel == null || shareParams.channel.isEmpty()) {
            LogUtil.d(TAG, "share, channel is null or empty");
            UnityCallbackUtil.postFailMsgToUnity(callbackId, -1, "channel is null or empty");
            return;
        } else if (shareParams.resource == null) {
            LogUtil.d(TAG, "share, resource is null");
            UnityCallbackUtil.postFailMsgToUnity(callbackId, -1, "resource is null");
            return;
        } else {
            // The platform's outcomes map to replies as follows: success posts "share done";
            // failure posts code 1 with the platform's text; cancel posts code 2 with "share
            // canceled".
            shareParams.shareCallback = new ShareCallback() {
                @Override
                public void onShareSucc() {
                    UnityCallbackUtil.postSuccMsgToUnity(callbackId, "share done");
                }

                @Override
                public void onShareFail(String msg) {
                    UnityCallbackUtil.postFailMsgToUnity(callbackId, 1, msg);
                }

                @Override
                public void onShareCancel() {
                    UnityCallbackUtil.postFailMsgToUnity(callbackId, 2, "share canceled");
                }
            };
            ThreadUtil.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    tyPlatform.share(shareParams);
                }
            });
        }
    }

    public static String getCustomKeyValue(String key, String defaultValue) {
        // Returns synchronously on the caller's thread. defaultValue is handed to the platform,
        // and this layer applies no fallback of its own.
        return tyPlatform.getCustomKeyValue(key, defaultValue);
    }

    /**
     * The platform's code and msg are replaced by fixed replies: success posts "installed" and
     * failure posts code 1 with "uninstalled". Both go through the newPost… helpers rather than
     * the ones used by the login calls.
     */
    public static void iswInstalled(final String callbackId) {
        final BaseCallback callback = new BaseCallback() {
            @Override
            public void onSucc(int code, String msg) {
                UnityCallbackUtil.newPostSuccMsgToUnit(callbackId, "installed");
            }

            @Override
            public void onFail(int code, String msg) {
                UnityCallbackUtil.newPostFailMsgToUnity(callbackId, 1, "uninstalled");
            }
        };
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.iswInstalled(callback);
            }
        });
    }

    /**
     * The platform's msg, or its code and msg, is relayed unchanged through the newNewPost…
     * helpers.
     */
    public static void getFBFriendList(final String callbackId) {
        final BaseCallback callback = new BaseCallback() {
            @Override
            public void onSucc(int code, String msg) {
                LogUtil.d(TAG, "getFBFriendList, onSucc, msg:" + msg);
                UnityCallbackUtil.newNewPostSuccMsgToUnit(callbackId, msg);
            }

            @Override
            public void onFail(int code, String msg) {
                LogUtil.d(TAG, "getFBFriendList, onFail,code:" + code + ", msg:" + msg);
                UnityCallbackUtil.newNewPostFailMsgToUnity(callbackId, code, msg);
            }
        };
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.getFBFriendList(callback);
            }
        });
    }

    public static void setConfig(final String argJson, final String callbackId) {
        LogUtil.d(TAG, "setConfig, callbackId:" + callbackId + ",argJson:" + argJson);
    }

    /**
     * The callback's results are folded into one reply. Code 0 posts data as a success. Any other
     * code posts that same code with data as a failure, so a code of 5 reaches Unity as failure(5,
     * data).
     */
    public static void check(final String channelType, final String callbackId) {
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.checkChannelAccount(channelType, new CheckChannelAccountCallback() {
                    @Override
                    public void onCheckResult(int code, String data, String channelToken) {
                        if (code == 0) {
                            UnityCallbackUtil.newPostSuccMsgToUnit(callbackId, data);
                        } else {
                            UnityCallbackUtil.newPostFailMsgToUnity(callbackId, code, data);
                        }
                    }
                });
            }
        });

    }

    /**
     * channelExtraInfo is passed to the platform as an unparsed string alongside the channel type.
     */
    public static void checkWithExtra(final String channelType, final String channelExtraInfo, final String callbackId) {
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.checkChannelAccountWithExtra(channelType, channelExtraInfo, new CheckChannelAccountCallback() {
                    @Override
                    public void onCheckResult(int code, String data, String channelToken) {
                        // Same rule as check: only code 0 is success, and channelToken is not
                        // forwarded.
                        if (code == 0) {
                            UnityCallbackUtil.newPostSuccMsgToUnit(callbackId, data);
                        } else {
                            UnityCallbackUtil.newPostFailMsgToUnity(callbackId, code, data);
                        }
                    }
                });
            }
        });
    }

    /**
     * Uses the same code rule as check: 0 == code means success with data, and any other code is a
     * failure carrying that code and data. Replies use the newPost… helpers.
     */
    public static void bind(final String channelType, final String callbackId) {
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.bindChannelAccount(channelType, "", new BindCallback() {
                    @Override
                    public void onBindResult(int code, String data) {
                        if (0 == code) {
                            UnityCallbackUtil.newPostSuccMsgToUnit(callbackId, data);
                        } else {
                            UnityCallbackUtil.newPostFailMsgToUnity(callbackId, code, data);
                        }
                    }
                });
            }
        });
    }

    /**
     * Unlike bind, this uses a BaseCallback with separate success and failure methods and replies
     * through the newNewPost… helpers. info is forwarded as given.
     */
    public static void unBind(final String info, final String callbackId) {
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.unBindChannelAccount(info, new BaseCallback() {
                    @Override
                    public void onSucc(int code, String msg) {
                        UnityCallbackUtil.newNewPostSuccMsgToUnit(callbackId, msg);
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        UnityCallbackUtil.newNewPostFailMsgToUnity(callbackId, code, msg);
                    }
                });
            }
        });
    }

    /**
     * Same reply rule as bind. The extra info string is passed through unparsed.
     */
    public static void bindWithExtra(final String channelType, final String channelExtraInfo, final String callbackId) {
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.bindChannelAccountWithExtra(channelType, "", channelExtraInfo, new BindCallback() {
                    @Override
                    public void onBindResult(int code, String data) {
                        if (0 == code) {
                            UnityCallbackUtil.newPostSuccMsgToUnit(callbackId, data);
                        } else {
                            UnityCallbackUtil.newPostFailMsgToUnity(callbackId, code, data);
                        }
                    }
                });
            }
        });
    }

    /**
     * Takes no callbackId, so this method only queues the request and posts no count back itself.
     */
    public static void fetchAIHelpUnreadMessageCount() {
        LogUtil.d(TAG, "fetchAIHelpUnreadMessageCount");
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.fetchAiHelpUnreadMsgCount();
            }
        });
    }

    public static void showAIHelp(final String argJson) {
        LogUtil.d(TAG, "showAIHelp, argJson:" + argJson);
        // Parsed on the caller's thread, so a malformed argJson throws back to Unity before
        // anything is queued.
        final ShowAiHelpParams showAiHelpParams = getGson().fromJson(argJson, ShowAiHelpParams.class);
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.showAiHelp(showAiHelpParams);
            }
        });
    }

    /**
     * Like the other listener setters, this takes a Java object rather than a callbackId and only
     * queues the registration.
     */
    public static void registerAiHelpAsyncEventListener(final String type, final RegisterAiHelpAsyncEventListener listener) {
        LogUtil.d(TAG, "registerAsyncEventListener, type:" + type);
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.registerAiHelpAsyncEventListener(type, listener);
            }
        });
    }

    public static void setLoginUserInfo(final String argJson) {
        LogUtil.d(TAG, "setLoginUserInfo, argJson:" + argJson);
        // Parsed into AiHelpLoginParams on the caller's thread, then handed over inside the queued
        // task.
        final AiHelpLoginParams aiHelpLoginParams = getGson().fromJson(argJson, AiHelpLoginParams.class);
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.setLoginUserInfo(aiHelpLoginParams);
            }
        });
    }

    /**
     * No argument and no reply; the request is only queued.
     */
    public static void logoutAIHelp() {
        LogUtil.d(TAG, "logoutAIHelp");
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.logoutAIHelp();
            }
        });
    }

    /**
     * argJson is parsed with org.json on the caller's thread. Malformed JSON is caught and
     * printed, and nothing is queued. A missing key or value becomes "", so {"key":"level"} queues
     * ("level", "").
     */
    public static void setFirebaseCrashCustomKey(final String argJson) {
        try {
            LogUtil.d(TAG, "setFirebaseCrashCustomKey, argJson:" + argJson);
            JSONObject object = new JSONObject(argJson);
            final String key = object.optString("key", "");
            final String value = object.optString("value", "");
            LogUtil.d(TAG, "setFirebaseCrashCustomKey, key:" + key + ",value:" + value);
            ThreadUtil.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    tyPlatform.setFirebaseCrashCustomKey(key, value);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Same parse-and-queue pattern as the custom key. Only "message" is read, and it defaults to
     * "".
     */
    public static void reportFirebaseCrashLog(final String argJson) {
        try {
            LogUtil.d(TAG, "reportFirebaseCrashLog, argJson:" + argJson);
            JSONObject object = new JSONObject(argJson);
            final String message = object.optString("message", "");
            LogUtil.d(TAG, "reportFirebaseCrashLog, message:" + message);
            ThreadUtil.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    tyPlatform.reportFirebaseCrashLog(message);
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike the two crash methods above, this one calls the platform directly on the caller's
     * thread instead of queuing to the UI thread.
     */
    public static void setFirebaseCrashUserIdentifier(final String argJson) {
        try {
            LogUtil.d(TAG, "setFirebaseCrashUserIdentifier, argJson:" + argJson);
            JSONObject object = new JSONObject(argJson);
            final String identifier = object.optString("identifier", "");
            LogUtil.d(TAG, "setFirebaseCrashUserIdentifier, identifier:" + identifier);
            tyPlatform.setFirebaseCrashUserIdentifier(identifier);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Also runs directly on the caller's thread. Each of the three fields defaults to "" when
     * absent, and all three are logged before the call.
     */
    public static void reportFirebaseCrashException(final String argJson) {
        try {
            LogUtil.d(TAG, "reportFirebaseCrashException, argJson:" + argJson);
            JSONObject object = new JSONObject(argJson);
            final String name = object.optString("name", "");
            final String message = object.optString("message", "");
            final String stackTrace = object.optString("stackTrace", "");
            LogUtil.d(TAG, "reportFirebaseCrashException, name:" + name
                    + ",message:" + message
                    + ",stackTrace:" + stackTrace);
            tyPlatform.reportFirebaseCrashException(name, message, stackTrace);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the listener directly on the caller's thread and posts nothing to Unity.
     */
    public static void setCertificationListener(SurveyInterface.SurveyInfoChanged surveyInfoChanged) {
        LogUtil.d(TAG, "setCertificationListener, " + surveyInfoChanged);
        tyPlatform.setSurveyInfoChangedListener(surveyInfoChanged);
    }

    /**
     * result is handed to the platform as-is. If argJson is malformed, the exception is printed
     * and survey is never called, so result is not invoked from here.
     */
    public static void certificate(String argJson, SurveyInterface.Result result) {
        try {
            LogUtil.d(TAG, "certificate, " + argJson);
            JSONObject object = new JSONObject(argJson);
            String citizenId = object.optString("citizenId");
            String citizenName = object.optString("citizenName");
            tyPlatform.survey(citizenId, citizenName, result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the platform's string synchronously on the caller's thread.
     */
    public static String getCertificationInfo() {
        LogUtil.d(TAG, "getCertificationInfo");
        return tyPlatform.getSurveyInfo();
    }

    /**
     * Called directly with no reply; any outcome is reported through the listener set by
     * setCertificationListener, if the platform uses it.
     */
    public static void refreshCertificate() {
        LogUtil.d(TAG, "refreshCertificate");
        tyPlatform.refreshSurveyInfo();
    }

    /**
     * The JSON is read in new-then-old order, but the platform receives the old pair first:
     * reSurvey(oldId, oldName, citizenId, citizenName, result).
     */
    public static void reCertificate(String argJson, SurveyInterface.Result result) {
        try {
            LogUtil.d(TAG, "reCertificate, " + argJson);
            JSONObject object = new JSONObject(argJson);
            String citizenId = object.optString("citizenId");
            String citizenName = object.optString("citizenName");
            String oldId = object.optString("oldId");
            String oldName = object.optString("oldName");
            tyPlatform.reSurvey(oldId, oldName, citizenId, citizenName, result);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the platform's String result unchanged, not a boolean, and runs on the caller's
     * thread.
     */
    public static String isCertificationEnable() {
        return tyPlatform.isCertificationEnable();
    }

    /**
     * Queued with no arguments and no reply; showCollectThirdInfo below follows the same pattern.
     */
    public static void showCollectUserInfo() {
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.showCollectUserInfo();
            }
        });
    }

    public static void showCollectThirdInfo() {
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.showCollectThirdInfo();
            }
        });
    }

    /**
     * sendInfo is forwarded unparsed. The reply carries the platform's msg, or its code and msg,
     * under callbackId.
     */
    public static void sendCode(final String sendInfo, final String callbackId) {
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.sendCode(sendInfo, new SendCodeCallback() {
                    @Override
                    public void onSucc(int code, String msg) {
                        LogUtil.d(TAG, "sendCode, onSucc, msg:" + msg);
                        UnityCallbackUtil.postSuccMsgToUnity(callbackId, msg);
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        LogUtil.d(TAG, "sendCode, onFail,code:" + code + ", msg:" + msg);
                        UnityCallbackUtil.postFailMsgToUnity(callbackId, code, msg);
                    }
                });
            }
        });
    }

    /**
     * 修改密码
     */
    public static void updatePassword(final String argsJson, final String callbackId) {
        // argsJson is passed through as a raw string. Replies go through the newPost… helpers.
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.updatePassword(argsJson, new UpdateEmailPwdCallback() {
                    @Override
                    public void onSucc(int code, String msg) {
                        LogUtil.d(TAG, "updatePassword, onSucc, msg:" + msg);
                        UnityCallbackUtil.newPostSuccMsgToUnit(callbackId, msg);
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        LogUtil.d(TAG, "updatePassword, onFail,code:" + code + ", msg:" + msg);
                        UnityCallbackUtil.newPostFailMsgToUnity(callbackId, code, msg);
                    }
                });
            }
        });
    }

    /**
     * 设置用户语言
     */
    public static void setServerLanguage(final String lang, final String callbackId) {
        // No platform callback is involved. Success with an empty message is posted as soon as
        // setServerLang returns without throwing. Any exception becomes failure -1 with its
        // toString text, so an IllegalArgumentException with message m posts
        // "java.lang.IllegalArgumentException: m".
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    tyPlatform.setServerLang(lang);
                    UnityCallbackUtil.newNewPostSuccMsgToUnit(callbackId, "");
                } catch (Exception e) {
                    UnityCallbackUtil.newNewPostFailMsgToUnity(callbackId, -1, String.valueOf(e));
                }
            }
        });
    }

    public static void getStoreRegion(final String callbackId) {
        // Relays the platform's country-code call. Its msg, or its code and msg, go back unchanged
        // through the newNewPost… helpers.
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.getGoogleCountryCode(new GetCountryCodeCallback() {
                    @Override
                    public void onSucc(int code, String msg) {
                        UnityCallbackUtil.newNewPostSuccMsgToUnit(callbackId, msg);
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        UnityCallbackUtil.newNewPostFailMsgToUnity(callbackId, code, msg);
                    }
                });
            }
        });
    }

    /**
     * 检查年龄范围
     */
    public static void checkAgeRange(final String ageRangeJson, final String callbackId) {
        // ageRangeJson is forwarded unparsed to the platform's age call, and the outcome is logged
        // and relayed unchanged.
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.getGoogleAge(ageRangeJson, new GetGoogleAgeCallback() {
                    @Override
                    public void onSucc(int code, String msg) {
                        LogUtil.d(TAG, "checkAgeRange, onSucc, msg:" + msg);
                        UnityCallbackUtil.newNewPostSuccMsgToUnit(callbackId, msg);
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        LogUtil.d(TAG, "checkAgeRange, onFail,code:" + code + ", msg:" + msg);
                        UnityCallbackUtil.newNewPostFailMsgToUnity(callbackId, code, msg);
                    }
                });
            }
        });
    }

    /**
     * 第三方扩展接口
     */
    public static void thirdExtend(final String cmdStr, final String callbackId) {
        // cmdStr is forwarded as given, and both cmdStr and callbackId are logged on entry.
        LogUtil.d(TAG, "thirdExtend, cmdStr:" + cmdStr + ", callbackId:" + callbackId);
        ThreadUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                tyPlatform.thirdExtend(cmdStr, new BaseCallback() {
                    @Override
                    public void onSucc(int code, String msg) {
                        LogUtil.d(TAG, "thirdExtend, onSucc, msg:" + msg);
                        UnityCallbackUtil.newNewPostSuccMsgToUnit(callbackId, msg);
                    }

                    @Override
                    public void onFail(int code, String msg) {
                        LogUtil.d(TAG, "thirdExtend, onFail, code:" + code + ", msg:" + msg);
                        UnityCallbackUtil.newNewPostFailMsgToUnity(callbackId, code, msg);
                    }
                });
            }
        });
    }

    private static Gson getGson() {
        // Created on the first call and kept for every later parse. Gson keeps no per-parse state,
        // so one instance serves both caller-thread and UI-thread parses.
        if (mGson == null) {
            mGson = new Gson();
        }
        return mGson;
    }
}
