/*
 * Exposes one process-wide entry point for the SDK: login, payment, account binding, identity
 * survey, support chat, tracking and host lifecycle hooks. Nearly every method forwards its
 * arguments unchanged to the object returned by ServerManager.getIns() and returns that call's
 * result. The two exceptions, isCertificationEnable and getCustomKeyValue, answer from
 * TyCommonParams instead. The class keeps no state beyond its own instance and checks no call
 * order itself, so any ordering such as init before login is up to ServerManager.
 */
package com.alritra.sdk.sdk_inter_layer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.alritra.sdk.sdk_inter_layer.interfaces.BaseCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.BindCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.CheckChannelAccountCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.DeviceInfoCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.ExitGameCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.GetCountryCodeCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.GetGoogleAgeCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.LocalDeliverListener;
import com.alritra.sdk.sdk_inter_layer.interfaces.LoginCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.LoginPayInterface;
import com.alritra.sdk.sdk_inter_layer.interfaces.LogoutCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.OutsideRwdListener;
import com.alritra.sdk.sdk_inter_layer.interfaces.PushInterface;
import com.alritra.sdk.sdk_inter_layer.interfaces.RegisterAiHelpAsyncEventListener;
import com.alritra.sdk.sdk_inter_layer.interfaces.SendCodeCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.SurveyInterface;
import com.alritra.sdk.sdk_inter_layer.interfaces.UpdateEmailPwdCallback;
import com.alritra.sdk.sdk_inter_layer.params.AiHelpLoginParams;
import com.alritra.sdk.sdk_inter_layer.params.InitParams;
import com.alritra.sdk.sdk_inter_layer.params.PayParams;
import com.alritra.sdk.sdk_inter_layer.params.ShareParams;
import com.alritra.sdk.sdk_inter_layer.params.ShowAiHelpParams;

import java.util.List;

/**
 * One object serves as LoginPayInterface, PushInterface and SurveyInterface at once, so a caller
 * holding any of those types reaches the same forwarding methods.
 */
public class TyPlatform implements LoginPayInterface, PushInterface, SurveyInterface {
    // 单例
    private static final TyPlatform sIns = new TyPlatform();

    /**
     * The private constructor plus the eagerly built static instance means the single object
     * exists once the class loads, so getInstance needs no locking or null check.
     */
    private TyPlatform() {
    }

    /**
     * Returns the same instance on every call, from any thread.
     */
    public static TyPlatform getInstance() {
        return sIns;
    }

    /**
     * The init parameters and the current activity pass through untouched; marking them final has
     * no effect on what ServerManager receives.
     */
    @Override
    public void init(final InitParams initParams, final Activity currentActivity) {
        ServerManager.getIns().init(initParams, currentActivity);
    }

    @Override
    public void setOutsideRwdListener(OutsideRwdListener outsideRwdListener) {
        ServerManager.getIns().setOutsideRwdListener(outsideRwdListener);
    }

    /**
     * The three login entry points differ only in how much they pass on: nothing, a login type, or
     * a third-party key plus an extra-info string.
     */
    @Override
    public void login(LoginCallback callback) {
        ServerManager.getIns().login(callback);
    }

    @Override
    public void loginByType(String type, LoginCallback callback) {
        ServerManager.getIns().loginByType(type, callback);
    }

    @Override
    public void loginByTypeWithExtra(String thirdKey, String extraInfo, LoginCallback callback) {
        ServerManager.getIns().loginByTypeWithExtra(thirdKey, extraInfo, callback);
    }

    /**
     * Registers the listener for logouts the caller did not request, separate from the one-shot
     * callback given to logout.
     */
    @Override
    public void setAutoLogoutResultListener(LogoutCallback resultListener) {
        ServerManager.getIns().setAutoLogoutResultListener(resultListener);
    }

    @Override
    public void logout(LogoutCallback callback) {
        ServerManager.getIns().logout(callback);
    }

    /**
     * pay and charge both take a PayParams and forward it to separate ServerManager methods, so
     * the choice between them is decided there.
     */
    @Override
    public void pay(PayParams payParams) {
        ServerManager.getIns().pay(payParams);
    }

    @Override
    public void exitGame(String channelType, ExitGameCallback exitGameCallback) {
        ServerManager.getIns().exitGame(channelType, exitGameCallback);
    }

    @Override
    public void setUserID(String clientUserID) {
        ServerManager.getIns().setUserID(clientUserID);
    }

    @Override
    public void share(ShareParams params) {
        ServerManager.getIns().share(params);
    }

    @Override
    public void charge(PayParams chargeParams) {
        ServerManager.getIns().charge(chargeParams);
    }

    /**
     * Declared to throw Exception, so callers must catch or rethrow whatever ServerManager raises
     * for the language string.
     */
    @Override
    public void setServerLang(String lang) throws Exception {
        ServerManager.getIns().setServerLang(lang);
    }

    @Override
    public void updateServerUrl(String url) {
        ServerManager.getIns().updateServerUrl(url);
    }

    /**
     * The array reference is handed on as is; this layer neither copies nor validates it, so later
     * changes by the caller are not isolated here.
     */
    @Override
    public void updateServerUrlList(String[] serverUrlArray) {
        ServerManager.getIns().updateServerUrlList(serverUrlArray);
    }

    @Override
    public void setHttpDnsIps(String[] ips) {
        ServerManager.getIns().setHttpDnsIps(ips);
    }

    @Override
    public void getDeviceInfo(DeviceInfoCallback deviceInfoCallback) {
        ServerManager.getIns().getDeviceInfo(deviceInfoCallback);
    }

    /**
     * The handler type is the nested MessageHandler of PushInterface, which this class implements.
     */
    @Override
    public void setMessageHandler(PushInterface.MessageHandler handler) {
        ServerManager.getIns().setMessageHandler(handler);
    }

    @Override
    public void getSkuDetailsList(final BaseCallback baseCallback) {
        ServerManager.getIns().getSkuDetailsList(baseCallback);
    }


    /**
     * Nothing here registers for lifecycle events, so the host must call this and each hook below
     * from its matching Application or Activity callback for ServerManager to see them.
     */
    public void onApplicationCreate(Application application) {
        ServerManager.getIns().onApplicationCreate(application);
    }

    public void onActivityCreate(Activity activity) {
        ServerManager.getIns().onActivityCreate(activity);
    }

    public void onActivityStart(Activity activity) {
        ServerManager.getIns().onActivityStart(activity);
    }

    public void onActivityRestart(Activity activity) {
        ServerManager.getIns().onActivityRestart(activity);
    }

    public void onActivityPause(Activity activity) {
        ServerManager.getIns().onActivityPause(activity);
    }

    public void onActivityResume(Activity activity) {
        ServerManager.getIns().onActivityResume(activity);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        ServerManager.getIns().onNewIntent(activity, intent);
    }

    public void onActivityStop(Activity activity) {
        ServerManager.getIns().onActivityStop(activity);
    }

    public void onActivityDestroy(Activity activity) {
        ServerManager.getIns().onActivityDestroy(activity);
    }

    /**
     * Takes both the application and the base context, so it must be called from the host's
     * attachBaseContext, before onApplicationCreate.
     */
    public void onAttachBaseContext(Application application, Context base) {
        ServerManager.getIns().onAttachBaseContext(application, base);
    }

    /**
     * 第三方扩展接口
     */
    @Override
    public void thirdExtend(String cmdStr, BaseCallback baseCallback) {
        // The command string is passed through without parsing, so its format is defined only by
        // the receiving side.
        ServerManager.getIns().thirdExtend(cmdStr, baseCallback);
    }

    /**
     * Returns ServerManager's list object directly; no copy is made at this layer.
     */
    @Override
    public List<String> getBindTypes() {
        return ServerManager.getIns().getBindTypes();
    }


    /**
     * The host must forward its onActivityResult arguments here so results from activities started
     * by the SDK reach ServerManager.
     */
    public void onResult(Activity activity, int requestCode, int resultCode, Intent data) {
        ServerManager.getIns().onResult(activity, requestCode, resultCode, data);
    }

    /**
     * Answers locally from TyCommonParams instead of ServerManager, turning the survey-enable flag
     * into a string; for example, a true flag yields "true" and a false flag yields "false".
     */
    public String isCertificationEnable() {
        return TyCommonParams.getInstance().getSurveyEnable() ? "true" : "false";
    }

    @Override
    public String getSurveyInfo() {
        return ServerManager.getIns().getSurveyInfo();
    }

    @Override
    public void refreshSurveyInfo() {
        ServerManager.getIns().refreshSurveyInfo();
    }

    @Override
    public void setSurveyInfoChangedListener(SurveyInfoChanged changedListener) {
        ServerManager.getIns().setSurveyInfoChangedListener(changedListener);
    }

    /**
     * The citizen id and name are forwarded unchecked; the outcome is reported through the
     * interface's Result callback.
     */
    @Override
    public void survey(String citizenId, String citizenName, Result result) {
        ServerManager.getIns().survey(citizenId, citizenName, result);
    }

    /**
     * Sends the previously submitted id and name together with the new pair, so ServerManager can
     * act on both records in one call.
     */
    @Override
    public void reSurvey(String oldCitizenId, String oldCitizenName, String citizenId, String citizenName, Result result) {
        ServerManager.getIns().reSurvey(oldCitizenId, oldCitizenName, citizenId, citizenName, result);
    }

    public void clearChannelLoginState(String channelType) {
        ServerManager.getIns().clearChannelLoginState(channelType);
    }

    public void silentLogin(LoginCallback loginCallback) {
        ServerManager.getIns().silentLogin(loginCallback);
    }

    @Override
    public void silentLogin(String channel, LoginCallback loginCallback) {
        ServerManager.getIns().silentLogin(channel, loginCallback);
    }

    /**
     * The check and bind calls each come in two forms; the WithExtra form adds one more string for
     * ServerManager.
     */
    public void checkChannelAccount(String loginType, CheckChannelAccountCallback checkChannelAccountCallback) {
        ServerManager.getIns().checkChannelAccount(loginType, checkChannelAccountCallback);
    }

    public void checkChannelAccountWithExtra(String loginType, String extraData, CheckChannelAccountCallback checkChannelAccountCallback) {
        ServerManager.getIns().checkChannelAccountWithExtra(loginType, extraData, checkChannelAccountCallback);
    }

    public void bindChannelAccount(String channel, String token, BindCallback callback) {
        ServerManager.getIns().bindChannelAccount(channel, token, callback);
    }

    public void bindChannelAccountWithExtra(String channel, String token, String extraData,  BindCallback callback) {
        ServerManager.getIns().bindChannelAccountWithExtra(channel, token, extraData, callback);
    }

    /**
     * The one reserved key returns the client id and ignores defValue. Any other key is looked up
     * under a prefixed property name with defValue as the fallback; for example, key "region"
     * becomes "ty_custom_region".
     */
    public String getCustomKeyValue(String key, String defValue) {
        // Calling equals on the literal keeps a null key from throwing; a null key falls to the
        // else branch and string concatenation turns it into "ty_custom_null".
        if ("ty_client_id".equals(key)) {
            return TyCommonParams.getInstance().getClientID();
        } else {
            return TyCommonParams.getInstance().getProperties("ty_custom_" + key, defValue);
        }
    }

    /**
     * The public name carries a ga prefix, but the call goes to ServerManager.eventTrack with
     * type, event and a JSON string of key-value pairs.
     */
    public void gaEventTrack(String type, String event, String keyValuesJson) {
        ServerManager.getIns().eventTrack(type, event, keyValuesJson);
    }

    /**
     * Forwards the JSON string to ServerManager.profileTrack; the parameter spelling kevValuesJson
     * is only a name and changes nothing.
     */
    public void gaProfileTrack(String kevValuesJson) {
        ServerManager.getIns().profileTrack(kevValuesJson);
    }

    @Override
    public void getServerTime(BaseCallback baseCallback) {
        ServerManager.getIns().getServerTime(baseCallback);
    }

    /**
     * Hands the support-chat login details to ServerManager; the calls below fetch the unread
     * count, log out, show the chat, and register an async event listener by type.
     */
    @Override
    public void setLoginUserInfo(final AiHelpLoginParams aiHelpLoginParams) {
        ServerManager.getIns().setLoginUserInfo(aiHelpLoginParams);
    }

    @Override
    public void fetchAiHelpUnreadMsgCount() {
        ServerManager.getIns().fetchAiHelpUnreadMsgCount();
    }

    @Override
    public void logoutAIHelp() {
        ServerManager.getIns().logoutAIHelp();
    }

    @Override
    public void showAiHelp(ShowAiHelpParams showAiHelpParams) {
        ServerManager.getIns().showAiHelp(showAiHelpParams);
    }

    @Override
    public void registerAiHelpAsyncEventListener(String type, RegisterAiHelpAsyncEventListener registerAiHelpAsyncEventListener) {
        ServerManager.getIns().registerAiHelpAsyncEventListener(type, registerAiHelpAsyncEventListener);
    }

    /**
     * The user id and the token string go on together in one call and are not checked here.
     */
    @Override
    public void setUserInfo(String userId, String jwtToken) {
        ServerManager.getIns().setUserInfo(userId, jwtToken);
    }

    @Override
    public void setLocalDeliverListener(LocalDeliverListener listener) {
        ServerManager.getIns().setLocalDeliverListener(listener);
    }

    @Override
    public void requestNotificationPermission() {
        ServerManager.getIns().requestNotificationPermission();
    }



    /**
     * The tracking and crash-report methods below each pass their name and values strings through,
     * with no parsing or checks at this layer.
     */
    @Override
    public void setAppsFlyerCommonParam(String values) {
        ServerManager.getIns().setAppsFlyerCommonParam(values);
    }

    @Override
    public void appsFlyerEventReport(String eventName, String values) {
        ServerManager.getIns().appsFlyerEventReport(eventName, values);
    }

    @Override
    public void appsFlyerAdRevenueReport(String values) {
        ServerManager.getIns().appsFlyerAdRevenueReport(values);
    }

    /**
     * The device id comes back asynchronously through the callback, not as a return value.
     */
    @Override
    public void getAppsFlyerDeviceId(BaseCallback baseCallback) {
        ServerManager.getIns().getAppsFlyerDeviceId(baseCallback);
    }

    @Override
    public void setFirebaseUserProperty(String values) {
        ServerManager.getIns().setFirebaseUserProperty(values);
    }

    @Override
    public void setFirebaseCommonParam(String values) {
        ServerManager.getIns().setFirebaseCommonParam(values);
    }

    @Override
    public void firebaseEventReport(String eventName, String values) {
        ServerManager.getIns().firebaseEventReport(eventName, values);
    }

    @Override
    public void setFirebaseCrashUserIdentifier(String userId) {
        ServerManager.getIns().setFirebaseCrashUserIdentifier(userId);
    }

    @Override
    public void setFirebaseCrashCustomKey(String key, String value) {
        ServerManager.getIns().setFirebaseCrashCustomKey(key, value);
    }

    /**
     * The exception name, message and stack trace arrive as plain strings, so callers can report
     * errors that were not thrown as Java exceptions.
     */
    @Override
    public void reportFirebaseCrashException(String exceptionName, String exceptionMsg, String stackTrace) {
        ServerManager.getIns().reportFirebaseCrashException(exceptionName, exceptionMsg, stackTrace);
    }

    @Override
    public void reportFirebaseCrashLog(String logMsg) {
        ServerManager.getIns().reportFirebaseCrashLog(logMsg);
    }

    /**
     * Like the other BaseCallback queries here, the answer is delivered through the callback.
     */
    @Override
    public void iswInstalled(BaseCallback baseCallback) {
        ServerManager.getIns().iswInstalled(baseCallback);
    }

    @Override
    public void getFBFriendList(BaseCallback baseCallback) {
        ServerManager.getIns().getFBFriendList(baseCallback);
    }

    @Override
    public void getGoogleCountryCode(GetCountryCodeCallback getCountryCodeCallback) {
        ServerManager.getIns().getGoogleCountryCode(getCountryCodeCallback);
    }

    /**
     * The info string is forwarded with the callback; its content is interpreted only by
     * ServerManager.
     */
    @Override
    public void getGoogleAge(String info, GetGoogleAgeCallback getGoogleAgeCallback) {
        ServerManager.getIns().getGoogleAge(info, getGoogleAgeCallback);
    }

    @Override
    public void showCollectUserInfo() {
        ServerManager.getIns().showCollectUserInfo();
    }

    @Override
    public void showCollectThirdInfo() {
        ServerManager.getIns().showCollectThirdInfo();
    }
    /**
     * Unbinding takes a single info string, unlike the bind methods, which take separate channel
     * and token arguments.
     */
    @Override
    public void unBindChannelAccount(String info, BaseCallback baseCallback) {
        ServerManager.getIns().unBindChannelAccount(info, baseCallback);
    }

    @Override
    public void sendCode(String sendInfo, SendCodeCallback sendCodeCallback) {
        ServerManager.getIns().sendCode(sendInfo, sendCodeCallback);
    }

    /**
     * The arguments arrive as one JSON string that is passed on unparsed, so field names are
     * defined only by the receiving side.
     */
    @Override
    public void updatePassword(String argsJson, UpdateEmailPwdCallback updatePwdCallback) {
        ServerManager.getIns().updatePassword(argsJson, updatePwdCallback);
    }
}
