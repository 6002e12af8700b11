/*
 * Acts as one process-wide entry point that implements the login/pay, push, survey and analytics
 * interfaces. Each call is forwarded to whichever implementation object was handed to
 * registerInterface, and the call is dropped when that slot is empty. Creating the singleton first
 * instantiates a fixed list of startup classes by reflection and runs their onStart. Android
 * application and activity events fan out to registered lifecycle listeners. Activity events that
 * arrive before init only record the activity's latest state, and init replays create, start and
 * resume up to that state once the implementations are initialised.
 */
package com.alritra.sdk.sdk_inter_layer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alritra.sdk.sdk_inter_layer.interfaces.AndroidLifecycleListener;
import com.alritra.sdk.sdk_inter_layer.interfaces.BaseCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.BindCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.CheckChannelAccountCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.DeviceInfoCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.ExitGameCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.GAInterface;
import com.alritra.sdk.sdk_inter_layer.interfaces.GetCountryCodeCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.GetGoogleAgeCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.LocalDeliverListener;
import com.alritra.sdk.sdk_inter_layer.interfaces.LoginCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.LoginPayInterface;
import com.alritra.sdk.sdk_inter_layer.interfaces.LogoutCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.OutsideRwdListener;
import com.alritra.sdk.sdk_inter_layer.interfaces.PushInterface;
import com.alritra.sdk.sdk_inter_layer.interfaces.RegisterAiHelpAsyncEventListener;
import com.alritra.sdk.sdk_inter_layer.interfaces.SDKStartup;
import com.alritra.sdk.sdk_inter_layer.interfaces.SendCodeCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.SurveyInterface;
import com.alritra.sdk.sdk_inter_layer.interfaces.UpdateEmailPwdCallback;
import com.alritra.sdk.sdk_inter_layer.params.AiHelpLoginParams;
import com.alritra.sdk.sdk_inter_layer.params.InitParams;
import com.alritra.sdk.sdk_inter_layer.params.PayParams;
import com.alritra.sdk.sdk_inter_layer.params.ShareParams;
import com.alritra.sdk.sdk_inter_layer.params.ShowAiHelpParams;
import com.alritra.sdk.sdk_inter_layer.until.PersistentUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServerManager implements LoginPayInterface, PushInterface, SurveyInterface, GAInterface {

    /**
     * Activity states are ordered so that init can replay every step up to the recorded one with
     * >= comparisons; a higher value means the activity got further into its lifecycle.
     */
    private static final int STATE_UNCREATE = 0;
    private static final int STATE_CREATED = 1;

    private static final int STATE_STARTED = 2;
    private static final int STATE_RESUMED = 3;
    private static final String TAG = "ServerManager";
    /**
     * Volatile so that the unlocked read in getIns sees a fully published instance written by
     * another thread.
     */
    private static volatile ServerManager sIns;
    /**
     * One slot per facade interface, filled by registerInterface and read by the matching
     * forwarding methods, which do nothing while their slot is null.
     */
    private LoginPayInterface mLoginImpl;
    private PushInterface mPushImpl;
    private SurveyInterface mSurveyImpl;
    private GAInterface mGAImpl;
    private Application mApp;
    /**
     * Becomes true in init after the implementations are set up and is never reset; until then
     * activity events are recorded rather than forwarded.
     */
    private boolean mbInited = false;
    /**
     * Holds the state implied by the last activity event seen before init. For example, create,
     * start, resume then pause leaves STATE_STARTED; init reads it for replay and then resets it
     * to STATE_UNCREATE.
     */
    private int mStateBeforeInited = STATE_UNCREATE;
    /**
     * Listeners are kept in registration order and notified in that order for every lifecycle
     * callback.
     */
    private final List<AndroidLifecycleListener> mAndroidLifecycleListeners = new ArrayList<>();

    private ServerManager() {
    }

    private void preInit() {
        findAndLaunchSDKStartup();
    }

    public static ServerManager getIns() {
        // Double-checked locking: the unlocked check keeps later calls lock-free, and the locked
        // check stops two threads from both constructing an instance.
        if (sIns == null) {
            synchronized (ServerManager.class) {
                if (sIns == null) {
                    // The instance is assigned before preInit runs, so a startup class that calls
                    // getIns from its onStart receives this same instance instead of starting a
                    // second construction.
                    sIns = new ServerManager();
                    sIns.preInit();
                }
            }
        }
        return sIns;
    }

    public void registerAndroidLifecycleListener(AndroidLifecycleListener listener) {
        // Duplicates are detected with equals, so registering the same listener twice still
        // notifies it once per event.
        if (!mAndroidLifecycleListeners.contains(listener)) {
            mAndroidLifecycleListeners.add(listener);
        }
    }

    public void registerInterface(Object impl) {
        LogUtil.d(TAG, "registerInterface, clazz:" + impl);
        // Slots are tried in a fixed order, so an object implementing several interfaces fills
        // only the first matching slot, with login/pay checked before push, survey and analytics.
        // A later registration of the same kind replaces the earlier one, and null or an object
        // matching none is ignored.
        if (impl instanceof LoginPayInterface) {
            LogUtil.d(TAG, "registerInterface, LoginInterface");
            mLoginImpl = (LoginPayInterface) impl;
        } else if (impl instanceof PushInterface) {
            LogUtil.d(TAG, "registerInterface, PushInterface");
            mPushImpl = (PushInterface) impl;
        } else if (impl instanceof SurveyInterface) {
            LogUtil.d(TAG, "registerInterface, SurveyInterface");
            mSurveyImpl = (SurveyInterface) impl;
        } else if (impl instanceof GAInterface) {
            LogUtil.d(TAG, "registerInterface, GAInterface");
            mGAImpl = (GAInterface) impl;
        }
    }

    /**
     * Null until onAttachBaseContext or onApplicationCreate has run.
     */
    public Application getApp() {
        return mApp;
    }

    public void onApplicationCreate(Application application) {
        // Overwrites any application stored by onAttachBaseContext, and initialises the persistent
        // store before any listener is notified.
        mApp = application;
        PersistentUtil.init(mApp);

        // Iterating a copy lets a listener register further listeners during the callback without
        // a ConcurrentModificationException; listeners added that way are first notified on the
        // next event.
        List<AndroidLifecycleListener> listeners = new ArrayList<>(mAndroidLifecycleListeners);
        for (AndroidLifecycleListener listener : listeners) {
            listener.onApplicationCreate(application);
        }
    }

    public void onAttachBaseContext(Application application, Context base) {
        // Only fills the application if none is stored yet; the persistent store is not set up
        // here, so that waits for onApplicationCreate.
        if (mApp == null) {
            mApp = application;
        }
        List<AndroidLifecycleListener> listeners = new ArrayList<>(mAndroidLifecycleListeners);
        for (AndroidLifecycleListener listener : listeners) {
            listener.onAttachBaseContext(application, base);
        }
    }

    public void onActivityCreate(Activity activity) {
        // Before init the event is not forwarded; only the resulting state is kept for replay.
        if (!mbInited) {
            mStateBeforeInited = STATE_CREATED;
            return;
        }

        List<AndroidLifecycleListener> listeners = new ArrayList<>(mAndroidLifecycleListeners);
        for (AndroidLifecycleListener listener : listeners) {
            listener.onActivityCreate(activity);
        }
    }

    /**
     * Results arriving before init are discarded rather than buffered, so init has nothing of this
     * kind to replay.
     */
    public void onResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (!mbInited) {
            // 未初始化前不给impl转发这些数据
            return;
        }

        List<AndroidLifecycleListener> listeners = new ArrayList<>(mAndroidLifecycleListeners);
        for (AndroidLifecycleListener listener : listeners) {
            listener.onResult(activity, requestCode, resultCode, data);
        }
    }

    public void onActivityStart(Activity activity) {
        if (!mbInited) {
            mStateBeforeInited = STATE_STARTED;
            return;
        }
        List<AndroidLifecycleListener> listeners = new ArrayList<>(mAndroidLifecycleListeners);
        for (AndroidLifecycleListener listener : listeners) {
            listener.onActivityStart(activity);
        }
    }

    public void onActivityRestart(Activity activity) {
        if (!mbInited) {
            // A restart leads to a start, so it records the same state as onActivityStart; init
            // replays it as a start, never as a restart.
            mStateBeforeInited = STATE_STARTED;
            return;
        }
        List<AndroidLifecycleListener> listeners = new ArrayList<>(mAndroidLifecycleListeners);
        for (AndroidLifecycleListener listener : listeners) {
            listener.onActivityRestart(activity);
        }
    }

    public void onActivityResume(Activity activity) {
        if (!mbInited) {
            mStateBeforeInited = STATE_RESUMED;
            return;
        }
        List<AndroidLifecycleListener> listeners = new ArrayList<>(mAndroidLifecycleListeners);
        for (AndroidLifecycleListener listener : listeners) {
            listener.onActivityResume(activity);
        }
    }

    public void onActivityPause(Activity activity) {
        if (!mbInited) {
            // A pause drops the recorded state back to STATE_STARTED, so a resume followed by a
            // pause before init is not replayed as a resume.
            mStateBeforeInited = STATE_STARTED;
            return;
        }
        List<AndroidLifecycleListener> listeners = new ArrayList<>(mAndroidLifecycleListeners);
        for (AndroidLifecycleListener listener : listeners) {
            listener.onActivityPause(activity);
        }
    }

    public void onActivityStop(Activity activity) {
        if (!mbInited) {
            // After a stop only the create step remains to replay.
            mStateBeforeInited = STATE_CREATED;
            return;
        }
        List<AndroidLifecycleListener> listeners = new ArrayList<>(mAndroidLifecycleListeners);
        for (AndroidLifecycleListener listener : listeners) {
            listener.onActivityStop(activity);
        }
    }

    public void onActivityDestroy(Activity activity) {
        if (!mbInited) {
            // A destroy before init clears the record, so init replays nothing for that activity.
            mStateBeforeInited = STATE_UNCREATE;
            return;
        }
        List<AndroidLifecycleListener> listeners = new ArrayList<>(mAndroidLifecycleListeners);
        for (AndroidLifecycleListener listener : listeners) {
            listener.onActivityDestroy(activity);
        }
    }

    public void onNewIntent(Activity activity, Intent intent) {
        if (!mbInited) {
            // 未初始化前不给impl转发这些数据
            return;
        }
        List<AndroidLifecycleListener> listeners = new ArrayList<>(mAndroidLifecycleListeners);
        for (AndroidLifecycleListener listener : listeners) {
            listener.onNewIntent(activity, intent);
        }
    }

    @Override
    public void init(InitParams initParams, Activity activity) {
        // Implementations are initialised in a fixed order, login/pay, push, survey, then
        // analytics, and an empty slot is skipped.
        if (mLoginImpl != null) {
            mLoginImpl.init(initParams, activity);
        }
        if (mPushImpl != null) {
            mPushImpl.init(initParams, activity);
        }
        if (mSurveyImpl != null) {
            mSurveyImpl.init(initParams, activity);
        }
        if (mGAImpl != null) {
            mGAImpl.init(initParams, activity);
        }
        // The flag must be set before the replay: the replayed methods check it, and while it is
        // false they would only overwrite the recorded state instead of notifying listeners.
        mbInited = true;
        // Replays in lifecycle order using the activity passed to init, not the one that produced
        // the original events. For example, a recorded STATE_STARTED triggers onActivityCreate and
        // onActivityStart but not onActivityResume.
        if (mStateBeforeInited >= STATE_CREATED) {
            onActivityCreate(activity);
        }

        if (mStateBeforeInited >= STATE_STARTED) {
            onActivityStart(activity);
        }

        if (mStateBeforeInited >= STATE_RESUMED) {
            onActivityResume(activity);
        }
        // After this reset a second init call still re-initialises the implementations but replays
        // nothing.
        mStateBeforeInited = STATE_UNCREATE;
    }

    @Override
    public void silentLogin(LoginCallback callback) {
        LogUtil.d(TAG, "silentLogin start, mLoginImpl:" + mLoginImpl);
        if (mLoginImpl != null) {
            mLoginImpl.silentLogin(callback);
        }
    }

    @Override
    public void silentLogin(String token, LoginCallback callback) {
        LogUtil.d(TAG, "silentLogin start, mLoginImpl:" + mLoginImpl);
        if (mLoginImpl != null) {
            mLoginImpl.silentLogin(token, callback);
        }
    }

    @Override
    public void loginByType(String type, LoginCallback callback) {
        LogUtil.d(TAG, "loginByType start, mLoginImpl:" + mLoginImpl);
        if (mLoginImpl != null) {
            mLoginImpl.loginByType(type, callback);
        }
    }

    @Override
    public void loginByTypeWithExtra(String type, String extraJson, LoginCallback callback) {
        LogUtil.d(TAG, "loginByTypeWithExtra start, mLoginImpl:" + mLoginImpl);
        if (mLoginImpl != null) {
            mLoginImpl.loginByTypeWithExtra(type, extraJson, callback);
        }
    }

    @Override
    public void login(LoginCallback callback) {
        LogUtil.d(TAG, "login start, mLoginImpl:" + mLoginImpl);
        if (mLoginImpl != null) {
            mLoginImpl.login(callback);
        }
    }

    @Override
    public void logout(LogoutCallback callback) {
        LogUtil.d(TAG, "logout start, mLoginImpl:" + mLoginImpl);
        if (mLoginImpl != null) {
            mLoginImpl.logout(callback);
        }
    }

    @Override
    public void clearChannelLoginState(String channelType) {
        LogUtil.d(TAG, "clearChannelLoginState start, mLoginImpl:" + mLoginImpl);
        if (mLoginImpl != null) {
            mLoginImpl.clearChannelLoginState(channelType);
        }
    }

    @Override
    public List<String> getBindTypes() {
        LogUtil.d(TAG, "getBindTypes start, mLoginImpl:" + mLoginImpl);
        if (mLoginImpl != null) {
            return mLoginImpl.getBindTypes();
        }
        return null;
    }

    @Override
    public void checkChannelAccount(String channelType, CheckChannelAccountCallback callback) {
        LogUtil.d(TAG, "checkChannelAccount start, mLoginImpl:" + mLoginImpl);
        if (mLoginImpl != null) {
            mLoginImpl.checkChannelAccount(channelType, callback);
        }
    }

    @Override
    public void checkChannelAccountWithExtra(String channelType, String channelExtraInfo, CheckChannelAccountCallback callback) {
        LogUtil.d(TAG, "checkChannelAccountWithExtra start, mLoginImpl:" + mLoginImpl);
        if (mLoginImpl != null) {
            mLoginImpl.checkChannelAccountWithExtra(channelType, channelExtraInfo, callback);
        }
    }

    @Override
    public void bindChannelAccount(String channelType, String channelAccountToken, BindCallback callback) {
        LogUtil.d(TAG, "bindChannelAccount start, mLoginImpl:" + mLoginImpl);
        if (mLoginImpl != null) {
            mLoginImpl.bindChannelAccount(channelType, channelAccountToken, callback);
        }
    }

    @Override
    public void bindChannelAccountWithExtra(String channelType, String channelAccountToken, String channelExtraInfo, BindCallback callback) {
        LogUtil.d(TAG, "bindChannelAccountWithExtra start, mLoginImpl:" + mLoginImpl);
        if (mLoginImpl != null) {
            mLoginImpl.bindChannelAccountWithExtra(channelType, channelAccountToken, channelExtraInfo, callback);
        }
    }

    @Override
    public void exitGame(String channelType, ExitGameCallback callback) {
        LogUtil.d(TAG, "exitGame start, mLoginImpl:" + mLoginImpl);
        if (mLoginImpl != null) {
            mLoginImpl.exitGame(channelType, callback);
        }
    }

    @Override
    public void getSkuDetailsList(BaseCallback callback) {
        LogUtil.d(TAG, "getSkuDetailsList start, mLoginImpl:" + mLoginImpl);
        if (mLoginImpl != null) {
            mLoginImpl.getSkuDetailsList(callback);
        }
    }


    @Override
    public void charge(PayParams payParams) {
        LogUtil.d(TAG, "charge start, mLoginImpl:" + mLoginImpl + ", params:" + payParams);
        if (mLoginImpl != null) {
            mLoginImpl.charge(payParams);
        }
    }

    @Override
    public void pay(PayParams payParams) {
        LogUtil.d(TAG, "pay start, mLoginImpl:" + mLoginImpl + ", params:" + payParams);
        if (mLoginImpl != null) {
            mLoginImpl.pay(payParams);
        }
    }

    @Override
    public void getDeviceInfo(DeviceInfoCallback callback) {
        // From here on the forwarding methods skip the debug log, except thirdExtend.
        if (mLoginImpl != null) {
            mLoginImpl.getDeviceInfo(callback);
        }
    }

    @Override
    public void setLocalDeliverListener(LocalDeliverListener listener) {
        if (mLoginImpl != null) {
            mLoginImpl.setLocalDeliverListener(listener);
        }
    }

    @Override
    public void setOutsideRwdListener(OutsideRwdListener listener) {
        if (mLoginImpl != null) {
            mLoginImpl.setOutsideRwdListener(listener);
        }
    }

    /**
     * The user id goes to push, GA and GarleLio. GarleLio is reached even when neither implementation is
     * registered.
     */
    @Override
    public void setUserID(String userID) {
    	// The id goes to push first, then analytics, and the reflected call runs last whether or
    	// not either slot is filled.
    	if (mPushImpl != null) {
            mPushImpl.setUserID(userID);
        }
    	if (mGAImpl != null) {
    		mGAImpl.setUserID(userID);
    	}
    	syncGarleLioUserId(userID);
    }

    /**
     * Passes the user id to the GarleLio interface via reflection when that class
     * is present; a missing class is ignored silently.
     */
    private void syncGarleLioUserId(String userID) {
        try {
            // The class is resolved on every call rather than cached, so the lookup and reflection
            // cost is paid each time the user id is set.
            Class<?> cls = Class.forName("com.alritra.sdk.sdk_inter_garlelio_unity.GarleLioUnityInterface");
            java.lang.reflect.Method m = cls.getMethod("setUserId", String.class);
            // The null receiver means setUserId must be a static method taking one String; an
            // instance method would throw NullPointerException, which is caught and only logged.
            m.invoke(null, userID);
        } catch (ClassNotFoundException ignored) {
            // GarleLio not integrated into this build.
        } catch (Throwable t) {
            // Catching Throwable also covers linkage errors and exceptions thrown inside
            // setUserId, which arrive wrapped in InvocationTargetException. All of these are only
            // logged, so setUserID never fails because of this step.
            Log.d(TAG, "syncGarleLioUserId failed: " + t.getMessage());
        }
    }

    @Override
    public void setMessageHandler(MessageHandler handler) {
    	// The message handler is handed only to the push slot.
    	if (mPushImpl != null) {
            mPushImpl.setMessageHandler(handler);
        }
    }

    @Override
    public void appsFlyerEventReport(String eventName, String values) {
        // This event and parameter reporting, and the matching device-id and crash-report methods
        // further down, go through the login/pay slot, not the analytics slot.
        if (mLoginImpl != null) {
            mLoginImpl.appsFlyerEventReport(eventName, values);
        }
    }

    @Override
    public void appsFlyerAdRevenueReport(String values) {
        if (mLoginImpl != null) {
            mLoginImpl.appsFlyerAdRevenueReport(values);
        }
    }

    @Override
    public void getAppsFlyerDeviceId(BaseCallback callback) {
        if (mLoginImpl != null) {
            mLoginImpl.getAppsFlyerDeviceId(callback);
        }
    }

    @Override
    public void setAppsFlyerCommonParam(String values) {
        if (mLoginImpl != null) {
            mLoginImpl.setAppsFlyerCommonParam(values);
        }
    }

    @Override
    public void firebaseEventReport(String eventName, String values) {
        if (mLoginImpl != null) {
            mLoginImpl.firebaseEventReport(eventName, values);
        }
    }

    @Override
    public void setFirebaseUserProperty(String values) {
        if (mLoginImpl != null) {
            mLoginImpl.setFirebaseUserProperty(values);
        }
    }

    @Override
    public void setFirebaseCommonParam(String values) {
        if (mLoginImpl != null) {
            mLoginImpl.setFirebaseCommonParam(values);
        }
    }

    @Override
    public void setSurveyInfoChangedListener(SurveyInfoChanged surveyInfoChanged) {
        // Survey listener, user info and survey calls go only to the survey slot; without it,
        // result callbacks are never invoked.
        if (mSurveyImpl != null) {
            mSurveyImpl.setSurveyInfoChangedListener(surveyInfoChanged);
        }
    }

    @Override
    public void profileTrack(String attributes) {
        // Profile and event tracking are the calls routed to the analytics slot.
        if (mGAImpl != null) {
            mGAImpl.profileTrack(attributes);
        }
    }

    @Override
    public void eventTrack(String type, String event, String attributes) {
        if (mGAImpl != null) {
            mGAImpl.eventTrack(type, event, attributes);
        }
    }

    @Override
    public void setUserInfo(String userId, String jwtToken) {
        // Only the survey slot receives these credentials, unlike setUserID, which reaches push,
        // analytics and the reflected call.
        if (mSurveyImpl != null) {
            mSurveyImpl.setUserInfo(userId, jwtToken);
        }
    }


    @Override
    public void survey(String citizenId, String citizenName, Result surveyResult) {
        if (mSurveyImpl != null) {
            mSurveyImpl.survey(citizenId, citizenName, surveyResult);
        }
    }

    @Override
    public void reSurvey(String oldCitizenId, String oldCitizenName, String citizenId, String citizenName, Result surveyResult) {
        if (mSurveyImpl != null) {
            mSurveyImpl.reSurvey(oldCitizenId, oldCitizenName, citizenId, citizenName, surveyResult);
        }
    }

    @Override
    public void refreshSurveyInfo() {
        if (mSurveyImpl != null) {
            mSurveyImpl.refreshSurveyInfo();
        }
    }


    @Override
    public String getSurveyInfo() {
        if (mSurveyImpl != null) {
            return mSurveyImpl.getSurveyInfo();
        }
        // Returns an empty string, not null, when no survey implementation is registered, unlike
        // getBindTypes.
        return "";
    }

    private void findAndLaunchSDKStartup() {
        // The four startup class names are tried in this fixed order, and any subset of them may
        // be present in the build.
        List<String> clazzs = Arrays.asList("com.alritra.sdk.sdk_inter_layer.LoginStartup",
                "com.alritra.sdk.sdk_inter_layer.PushStartup",
                "com.alritra.sdk.sdk_inter_layer.SurveyStartup",
                "com.alritra.sdk.sdk_inter_layer.GAStartup");
        for (String clazzName : clazzs) {
            try {
                // Each class is loaded independently, so a missing or broken one is logged and
                // skipped without stopping the others.
                Class clz = Class.forName(clazzName);
                // newInstance needs an accessible no-argument constructor; a class that is not an
                // SDKStartup fails the cast with ClassCastException, which the Exception branch
                // catches.
                SDKStartup sdkStartup = (SDKStartup) clz.newInstance();
                sdkStartup.onStart();
                LogUtil.d(TAG, "findAndLaunchSDKStartup, clazzName:" + clazzName + ", onStart。");
            } catch (Exception | LinkageError e) {
                LogUtil.d(TAG, "findAndLaunchSDKStartup, clazzName:" + clazzName + ", e:" + Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public void requestNotificationPermission() {
        // The notification permission request is routed to the push slot, not the login/pay slot.
        if (null != mPushImpl) {
            mPushImpl.requestNotificationPermission();
        }
    }

    @Override
    public void share(ShareParams shareParams) {
        if (mLoginImpl != null) {
            mLoginImpl.share(shareParams);
        }
    }

    @Override
    public void iswInstalled(BaseCallback callback) {
        if (mLoginImpl != null) {
            mLoginImpl.iswInstalled(callback);
        }
    }


    @Override
    public void getFBFriendList(BaseCallback callback) {
        if (mLoginImpl != null) {
            mLoginImpl.getFBFriendList(callback);
        }
    }

    @Override
    public void fetchAiHelpUnreadMsgCount() {
        // The customer-support helper calls below also route through the login/pay slot and are
        // dropped without it.
        if (mLoginImpl != null) {
            mLoginImpl.fetchAiHelpUnreadMsgCount();
        }
    }

    @Override
    public void showAiHelp(ShowAiHelpParams params) {
        if (mLoginImpl != null) {
            mLoginImpl.showAiHelp(params);
        }
    }

    @Override
    public void registerAiHelpAsyncEventListener(String type, RegisterAiHelpAsyncEventListener listener) {
        if (mLoginImpl != null) {
            mLoginImpl.registerAiHelpAsyncEventListener(type, listener);
        }
    }

    @Override
    public void setLoginUserInfo(AiHelpLoginParams params) {
        if (mLoginImpl != null) {
            mLoginImpl.setLoginUserInfo(params);
        }
    }

    @Override
    public void logoutAIHelp() {
        if (mLoginImpl != null) {
            mLoginImpl.logoutAIHelp();
        }
    }

    @Override
    public void updateServerUrl(String newServerUrl) {
        if (mLoginImpl != null) {
            mLoginImpl.updateServerUrl(newServerUrl);
        }
    }

    @Override
    public void getServerTime(BaseCallback callback) {
        // This is the only forwarding method that reports a missing implementation: a non-null
        // callback receives failure code 1005 instead of never hearing back.
        if (mLoginImpl != null) {
            mLoginImpl.getServerTime(callback);
        } else if (callback != null) {
            callback.onFail(1005, "login implementation is not initialized");
        }
    }

    @Override
    public void updateServerUrlList(String[] serverUrlArray) {
        if (mLoginImpl != null) {
            mLoginImpl.updateServerUrlList(serverUrlArray);
        }
    }

    @Override
    public void setHttpDnsIps(String[] ipList) {
        if (mLoginImpl != null) {
            mLoginImpl.setHttpDnsIps(ipList);
        }
    }

    @Override
    public void setFirebaseCrashCustomKey(String key, String value) {
        if (mLoginImpl != null) {
            mLoginImpl.setFirebaseCrashCustomKey(key, value);
        }
    }

    @Override
    public void reportFirebaseCrashException(String name, String message, String stackTrace) {
        if (mLoginImpl != null) {
            mLoginImpl.reportFirebaseCrashException(name, message, stackTrace);
        }
    }

    @Override
    public void reportFirebaseCrashLog(String message) {
        if (mLoginImpl != null) {
            mLoginImpl.reportFirebaseCrashLog(message);
        }
    }

    @Override
    public void setFirebaseCrashUserIdentifier(String identifier) {
        if (mLoginImpl != null) {
            mLoginImpl.setFirebaseCrashUserIdentifier(identifier);
        }
    }

    @Override
    public void setAutoLogoutResultListener(LogoutCallback callback) {
        if (mLoginImpl != null) {
            mLoginImpl.setAutoLogoutResultListener(callback);
        }
    }

    @Override
    public void showCollectThirdInfo() {
        if (mLoginImpl != null) {
            mLoginImpl.showCollectThirdInfo();
        }

    }

    @Override
    public void showCollectUserInfo() {
        if (mLoginImpl != null) {
            mLoginImpl.showCollectUserInfo();
        }
    }

    @Override
    public void sendCode(String sendInfo, SendCodeCallback callback) {
        if (mLoginImpl != null) {
            mLoginImpl.sendCode(sendInfo, callback);
        }
    }

    @Override
    public void updatePassword(String argsJson, UpdateEmailPwdCallback callback) {
        if (mLoginImpl != null) {
            mLoginImpl.updatePassword(argsJson, callback);

        }
    }

    @Override
    public void setServerLang(String serverLang) throws Exception {
        if (mLoginImpl != null) {
            // Exceptions from the implementation propagate to the caller; with no implementation
            // registered the call returns normally.
            mLoginImpl.setServerLang(serverLang);
        }
    }

    @Override
    public void unBindChannelAccount(String info, BaseCallback callback) {
        if (mLoginImpl != null) {
            mLoginImpl.unBindChannelAccount(info, callback);
        }
    }

    @Override
    public void getGoogleCountryCode(GetCountryCodeCallback callback) {
        if (mLoginImpl != null) {
            mLoginImpl.getGoogleCountryCode(callback);
        }
    }

    @Override
    public void getGoogleAge(String info, GetGoogleAgeCallback callback) {
        if (mLoginImpl != null) {
            mLoginImpl.getGoogleAge(info, callback);

        }
    }

    @Override
    public void thirdExtend(String cmd, BaseCallback callback) {
        // Logs the command text before forwarding; with no login/pay implementation the callback
        // is never invoked.
        LogUtil.d(TAG, "thirdExtend, mLoginImpl:" + mLoginImpl + ", cmdStr:" + cmd);
        if (mLoginImpl != null) {
            mLoginImpl.thirdExtend(cmd, callback);
        }
    }
}
