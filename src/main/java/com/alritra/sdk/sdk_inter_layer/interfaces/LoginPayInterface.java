/*
 * Init receives Unity's parsed init arguments with the activity. Pay and share take their callback
 * inside the params object (payCallback, shareCallback) rather than as an argument. The login
 * adapters PayImpl, GetSKuDetailsImpl with its subclasses, and SingleLogin send code 0 to onSucc
 * and any other code to onFail.
 */
package com.alritra.sdk.sdk_inter_layer.interfaces;

import android.app.Activity;

import com.alritra.sdk.sdk_inter_layer.params.AiHelpLoginParams;
import com.alritra.sdk.sdk_inter_layer.params.InitParams;
import com.alritra.sdk.sdk_inter_layer.params.PayParams;
import com.alritra.sdk.sdk_inter_layer.params.ShareParams;
import com.alritra.sdk.sdk_inter_layer.params.ShowAiHelpParams;

import java.util.List;

/**
 * Login module: account, binding, pay, share, attribution and crash reports, AIHelp and server
 * settings. Results come back only through the callbacks given.
 */
public interface LoginPayInterface {
    void init(InitParams initParams, Activity activity);

    // Login and logout

    void silentLogin(LoginCallback callback);

    void silentLogin(String token, LoginCallback callback);

    void login(LoginCallback callback);

    void loginByType(String type, LoginCallback callback);

    void loginByTypeWithExtra(String type, String extraJson, LoginCallback callback);

    /**
     * SingleLogin answers a logout the player started through impl.mLogoutCallback; when no
     * callback is held, the result is dropped.
     */
    void logout(LogoutCallback callback);

    void setAutoLogoutResultListener(LogoutCallback callback);

    void clearChannelLoginState(String channelType);

    // Account binding

    List<String> getBindTypes();

    void checkChannelAccount(String channelType, CheckChannelAccountCallback callback);

    void checkChannelAccountWithExtra(String channelType, String channelExtraInfo, CheckChannelAccountCallback callback);

    void bindChannelAccount(String channelType, String channelAccountToken, BindCallback callback);

    void bindChannelAccountWithExtra(String channelType, String channelAccountToken, String channelExtraInfo, BindCallback callback);

    void unBindChannelAccount(String info, BaseCallback callback);

    /**
     * ExitCallbackImpl turns the SDK's no-confirm-UI signal into onSDKWithoutExitConfirmUI.
     */
    void exitGame(String channelType, ExitGameCallback callback);

    // Pay

    void getSkuDetailsList(BaseCallback callback);

    /**
     * PayImpl and ChargeImpl read payParams.payCallback only when the result arrives, so it must
     * be set by then. When it is null, the result is dropped.
     */
    void charge(PayParams payParams);

    void pay(PayParams payParams);

    /**
     * LocalDeliverListenerImpl adapts the game's listener and passes the SDK's VerifyCallback
     * through as a method reference, so onConfirm goes straight back to the SDK.
     */
    void setLocalDeliverListener(LocalDeliverListener listener);

    /**
     * OutsideRwdListenerImpl adapts this listener the same way: the role id the game reports goes
     * straight to the SDK's RoleCallback.
     */
    void setOutsideRwdListener(OutsideRwdListener listener);

    // Device ids, AppsFlyer, Firebase and Crashlytics

    void getDeviceInfo(DeviceInfoCallback callback);

    void appsFlyerEventReport(String eventName, String values);

    void appsFlyerAdRevenueReport(String values);

    void getAppsFlyerDeviceId(BaseCallback callback);

    void setAppsFlyerCommonParam(String values);

    void firebaseEventReport(String eventName, String values);

    void setFirebaseUserProperty(String values);

    void setFirebaseCommonParam(String values);

    void setFirebaseCrashCustomKey(String key, String value);

    void reportFirebaseCrashException(String name, String message, String stackTrace);

    void reportFirebaseCrashLog(String message);

    void setFirebaseCrashUserIdentifier(String identifier);

    // Share and social

    void share(ShareParams shareParams);

    void iswInstalled(BaseCallback callback);

    void getFBFriendList(BaseCallback callback);

    // AIHelp

    void fetchAiHelpUnreadMsgCount();

    void showAiHelp(ShowAiHelpParams params);

    void registerAiHelpAsyncEventListener(String type, RegisterAiHelpAsyncEventListener listener);

    void setLoginUserInfo(AiHelpLoginParams params);

    void logoutAIHelp();

    // Server

    void updateServerUrl(String newServerUrl);

    void updateServerUrlList(String[] serverUrlArray);

    void setHttpDnsIps(String[] ipList);

    void getServerTime(BaseCallback callback);

    // Privacy pages and email account

    void showCollectThirdInfo();

    void showCollectUserInfo();

    void sendCode(String sendInfo, SendCodeCallback callback);

    void updatePassword(String argsJson, UpdateEmailPwdCallback callback);

    /**
     * This is the only method here that declares a checked exception, so the bridge code calling
     * it must catch it.
     */
    void setServerLang(String serverLang) throws Exception;

    // Store and extension

    void getGoogleCountryCode(GetCountryCodeCallback callback);

    void getGoogleAge(String info, GetGoogleAgeCallback callback);

    void thirdExtend(String cmd, BaseCallback callback);
}
