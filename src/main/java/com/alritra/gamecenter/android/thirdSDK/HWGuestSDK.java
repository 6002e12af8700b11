/*
 * Logs in a guest account through the game's own login server. onApplicationCreate registers the
 * instance under "hwGuest". login first waits until the device UUID is ready, then builds the
 * request parameters and reads a device id and a MAC, each from a file under the account directory
 * or from a generated fallback. It then tracks a start event and calls loginHwGuest. The
 * subscriber maps the server's reply to loginFailed codes, or publishes the reply and passes the
 * token to LoginManager.loginByToken.
 */
package com.alritra.gamecenter.android.thirdSDK;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.calrivik.log.ebarton.EventType;
import com.alritra.gamecenter.android.thirdSDK.manager.LoginSDKs;
import com.alritra.gamecenter.android.thirdSDK.manager.ThirdSDKManager;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.event.EventBus;
import com.alritra.gamesdk.event.data.LoginEventData;
import com.alritra.gamesdk.log.gasdk.GASDKMnanger;
import com.alritra.gamesdk.log.gasdk.SDKParamsBuilder;
import com.alritra.gamesdk.login.LocalDataManager;
import com.alritra.gamesdk.login.LoginManager;
import com.alritra.gamesdk.login.model.TokenResult;
import com.alritra.gamesdk.login.network.LoginNetMsgCenter;
import com.alritra.gamesdk.util.CMacAddr2;
import com.alritra.gamesdk.util.SDKBufDir;
import com.alritra.gamesdk.util.SDKLog;
import com.alritra.gamesdk.util.AlriTraUtil;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

import rx.Subscriber;

/**
 * 华为游客登录
 */
public class HWGuestSDK implements SDKLogin {

    /**
     * Channel tag written into the request parameters and into every tracked start, success and
     * failure event, so the server and analytics see the same value.
     */
    private static final String SDK_LOGIN_CHANNEL_TYPE = "tyGuest";

    /**
     * Both names are appended straight onto getAccountDBPath's result, which ends with a
     * separator, so each resolves to a file inside that directory.
     */
    private static final String ALRITRA_DEVICE = "alritra.dev.json";
    private static final String ALRITRA_UUID = "uuid";

    @Override
    public void onApplicationCreate(Application application) {
        GASDKMnanger.setIsINTERNATIONAL(true);
        // Analytics are switched to international mode before the instance is registered under the
        // key "hwGuest".
        LoginSDKs.get().regist("hwGuest", this);
    }

    @Override
    public void onAttachBaseContext(Context base, Application application) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void onActivityCreate(Activity activity) {
    }

    @Override
    public void switchLogin(LoginEventData.Login login) {
    }

    @Override
    public void login(final LoginEventData.Login login) {
        SDKLog.d("isUuidReady:" + CMacAddr2.getins().isUuidReady());
        // 等待uuid就绪后重试
        if (SDKWrapper.getInstance().enableUseGAID4UUID() && !CMacAddr2.getins().isUuidReady()) {
            // When GAID-based UUIDs are enabled and the UUID is not ready yet, the same login
            // object is re-posted to the main thread every 50 ms until isUuidReady returns true;
            // the return keeps this call from going on with an unready UUID.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    SDKLog.d("run in postDelayed");
                    login(login);
                }
            }, 50);
            return;
        }
        final String loginTrackId;
        // The track id is taken from extras only when it is present and non-empty, otherwise it is
        // ""; it is then written back into the parameters so the request and all events carry the
        // same id.
        if (login.extras != null && !TextUtils.isEmpty(login.extras.get("sdk_login_track_id"))) {
            loginTrackId = login.extras.get("sdk_login_track_id");
        } else {
            loginTrackId = "";
        }

        final String gameId = LocalDataManager.getIns().getLocalGuest();
        String createUser = "";
        // createUser is "1" only when the configured "create_user" value is exactly "false"; any
        // other value sends "".
        if (ThirdSDKManager.getString("create_user").equals("false")) {
            createUser = "1";
        } else {
            createUser = "";
        }
        // When extras is non-null this is the caller's own map, so the puts below also change
        // login.extras.
        HashMap<String, String> loginRequestParams = login.extras;
        if (loginRequestParams == null) {
            loginRequestParams = new HashMap<String, String>();
        }
        loginRequestParams.put("sdk_login_track_id", loginTrackId);
        loginRequestParams.put("sdk_c_login_channel_type", SDK_LOGIN_CHANNEL_TYPE);

        // Only a case-insensitive "true" hides the loading UI; the flag goes to both the network
        // call and loginByToken.
        final boolean hiddenLoading = "true".equalsIgnoreCase(ThirdSDKManager.getString("hwGuest_hide_loading"));

        String uuid = getHwUuid(login.context);
        String alritraDeviceStr;
        // A UUID read from file can contain line breaks. The stripped value is sent as the device
        // string, while the tracked tip gets an "ERROR - " prefix. For example, "ab\ncd" sends
        // "abcd" and tracks "ERROR - abcd".
        if (uuid.contains("\n") || uuid.contains("\r")) {
            alritraDeviceStr = uuid.replace("\n", "").replace("\r", "");
            uuid = "ERROR - " + alritraDeviceStr;
        } else {
            alritraDeviceStr = uuid;
        }

        com.calrivik.log.builder.ParamsBuilder ext = SDKParamsBuilder.newInstance();
        GASDKMnanger.getGASDK().track(EventType.LOGIN, "sdk_c_login_by_sdkserver_start", ext
                .append("sdk_login_channel_type", SDK_LOGIN_CHANNEL_TYPE)
                .append("sdk_login_track_id", loginTrackId)
                .append("sdk_event_tips", uuid)
                .append("sdk_event_type", "normal"));

        LoginNetMsgCenter.getInstance()
                .loginHwGuest(login.context, gameId, createUser, alritraDeviceStr, getHwMac(login.context), loginRequestParams, hiddenLoading)
                .subscribe(new Subscriber<JSONObject>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        GASDKMnanger.getGASDK().track(EventType.LOGIN, "sdk_c_login_by_sdkserver_fail", SDKParamsBuilder.newInstance()
                                .append("sdk_login_channel_type", SDK_LOGIN_CHANNEL_TYPE)
                                .append("sdk_login_track_id", loginTrackId)
                                .append("sdk_event_type", "abnormal")
                                .append("sdk_error_msg", e.getMessage()));
                        SDKLog.e(e.getLocalizedMessage(), e);
                        // Errors that SDKWrapper reports as handled network errors fail with code
                        // 6 and no message; every other error fails with -1 and the localized
                        // guest-failure text.
                        if (SDKWrapper.getInstance().handledNetworkError(e)) {
                            LoginManager.getInstance().loginFailed(6, null,
                                    login);
                        } else {
                            LoginManager.getInstance().loginFailed(-1,
                                    ThirdSDKManager.getString("ty_sdk_guest_login_failed"), login);
                        }
                    }

                    @Override
                    public void onNext(JSONObject jsonObject) {
                        TokenResult tokenResult = new TokenResult().parse(jsonObject);
                        // Code 0 means success. Code 2 is reported as 10002 and any other non-zero
                        // code as -1, both with the server's info text, after a failure event is
                        // tracked.
                        if (tokenResult.getCode() != 0) {
                            GASDKMnanger.getGASDK().track(EventType.LOGIN, "sdk_c_login_by_sdkserver_fail", SDKParamsBuilder.newInstance()
                                    .append("sdk_login_channel_type", SDK_LOGIN_CHANNEL_TYPE)
                                    .append("sdk_login_track_id", loginTrackId)
                                    .append("sdk_event_type", "abnormal")
                                    .append("sdk_error_msg", tokenResult.getInfo())
                                    .append("sdk_error_code", String.valueOf(tokenResult.getCode())));
                            if (tokenResult.getCode() == 2) {
                                LoginManager.getInstance().loginFailed(
                                        10002, tokenResult.getInfo(), login);
                                return;
                            }
                            LoginManager.getInstance().loginFailed(
                                    -1, tokenResult.getInfo(), login);
                        } else {
                            GASDKMnanger.getGASDK().track(EventType.LOGIN, "sdk_c_login_by_sdkserver_succ", SDKParamsBuilder.newInstance()
                                    .append("sdk_login_channel_type", SDK_LOGIN_CHANNEL_TYPE)
                                    .append("sdk_login_track_id", loginTrackId)
                                    .append("sdk_event_type", "normal"));
                            // 登录成功发布
                            EventBus.publish("REGISTER_SUCCESS_DATA", jsonObject);
                            // The raw reply is published as REGISTER_SUCCESS_DATA before the token
                            // login starts, so subscribers see it first.
                            LoginManager.getInstance().loginByToken(login.context, tokenResult.token, login,
                                    hiddenLoading);
                        }
                    }
                });
    }

    /*********************************uuid 华为 *************************************/

    /**
     * 取加密后的mac值，本地没有时使用默认加密mac
     */
    private String getHwMac(Context context) {
        // File contents, when present, are DES-encoded by AlriTraUtil. An empty or missing file
        // falls back to AlriTraUtil's default encrypted MAC.
        String localMac = getHwLocalMac(context);
        if (TextUtils.isEmpty(localMac)) {
            return AlriTraUtil.getEncryptMac();
        } else {
            return String.valueOf(AlriTraUtil.desEncodeString(localMac));
        }
    }

    /**
     * 取本地mac值
     */
    private String getHwLocalMac(Context context) {
        String locals = "";
        // Any exception while resolving or reading the device file is logged and yields "", which
        // makes getHwMac use its fallback.
        try {
            final String accountDBPath = getAccountDBPath(context,
                    "com.alritra.game");
            String localPath = accountDBPath + ALRITRA_DEVICE;
            final File file = new File(localPath);
            if (file.exists() && file.canRead()) {
                locals = SDKBufDir.readFile(localPath);
            }
        } catch (Exception e) {
            SDKLog.i(e.getMessage(), e.toString());
        }
        return locals;
    }

    /**
     * 获取华为uuid
     */
    private String getHwUuid(Context context) {
        // A stored UUID takes precedence over the CMacAddr2 one, and hyphens are removed in both
        // cases. For example, "1234-abcd" becomes "1234abcd".
        String localUuid = getHwLocalUuid(context);
        if (TextUtils.isEmpty(localUuid)) {
            return CMacAddr2.getins().getUuid().replace("-", "");
        } else {
            return localUuid.replace("-", "");
        }
    }

    /**
     * 取本地uuid值
     */
    private String getHwLocalUuid(Context context) {
        // Unlike getHwLocalMac, this read has no try/catch, so an exception thrown by readFile
        // reaches login.
        final String accountDBPath = getAccountDBPath(context, "com.alritra.game");
        String localPath = accountDBPath + ALRITRA_UUID;
        final File file = new File(localPath);
        if (file.exists() && file.canRead()) {
            return SDKBufDir.readFile(localPath);
        } else {
            return "";
        }
    }

    /**
     * 应用files路径；外部存储已挂载时为其下packageName子目录
     */
    public static String getAccountDBPath(Context context, String packageName) {
        // The base is the internal files directory with a trailing separator. Only when external
        // storage is mounted are packageName and a trailing separator appended and the directory
        // created. Exceptions from that step leave the path as it stood and are only printed.
        String path = context.getFilesDir().getAbsolutePath() + File.separator;
        try {
            String sdstatus = Environment.getExternalStorageState();
            if (sdstatus.equals(Environment.MEDIA_MOUNTED)) {
                path += packageName + File.separator;
                CreateDir(path);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        SDKLog.i("DB dir path is " + path);
        return path;
    }

    private static void CreateDir(String DirPath) {
        File file = new File(DirPath);
        // mkdirs runs only when the directory is missing, and its result is only logged, so
        // getAccountDBPath returns the path even when creation failed.
        if (!file.exists()) {
            boolean success = file.mkdirs();
            SDKLog.i("SDKBufDir create file:" + DirPath + ", success：" + success);
        }
    }

}
