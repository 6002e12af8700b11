package com.alritra.gamesdk.api;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.alritra.component.device.DeviceInfo;
import com.alritra.component.listener.UniqueIdListener;
import com.alritra.gamesdk.data.IDMappingManager;
import com.alritra.gamesdk.data.ServerFallbackManager;
import com.alritra.gamesdk.exception.YiDunCaptchaError;
import com.alritra.gamesdk.login.model.data.LoginInfo;
import com.alritra.gamesdk.model.InitParam;
import com.alritra.gamesdk.util.ResourceUtil;
import com.alritra.gamesdk.util.SDKLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

/**
 * The game SDK's state: the app's context and ids, the server and how requests reach it (HTTP
 * client, language, HTTP DNS), the player's session, and the device ids.
 */
public class SDKWrapper {
    private static final SDKWrapper sIns = new SDKWrapper();
    private Context context;
    private Activity act;
    private String appId = "";
    private String clientId = "";
    private volatile String server = "";
    private volatile String serverLang;
    private volatile List<InetAddress> httpDnsIps = Collections.emptyList();
    private String uid;
    private String token;
    private LoginInfo loginInfo;
    private final PhoneInfo phoneInfo = new PhoneInfo();
    private OkHttpClient httpClient;
    private Retrofit retrofit;

    public static SDKWrapper getInstance() {
        return sIns;
    }

    /** The application, set from the host's lifecycle before init so settings can be read early. */
    public void setContext(Context context) {
        this.context = context;
    }

    void init(InitParam param) {
        act = param.getActivity();
        if (context == null && act != null) {
            context = act.getApplicationContext();
        }
        appId = String.valueOf(param.getAppId());
        clientId = param.getClientId();
        setServer(param.getServerUrl());
    }

    public Context getContext() {
        return context;
    }

    public Activity getAct() {
        return act;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    /** The logged-in account (set by a login, cleared by a logout). */
    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public LoginInfo getLoginInfo() {
        return loginInfo;
    }

    public void setLoginInfo(LoginInfo loginInfo) {
        this.loginInfo = loginInfo;
    }

    public PhoneInfo getPhoneInfo() {
        return phoneInfo;
    }

    /** The device's install uuid is the guest's device id; no advertising id stands in for it. */
    public boolean enableUseGAID4UUID() {
        return false;
    }

    /** True for a network failure, which the caller reports as one. */
    public boolean handledNetworkError(Throwable throwable) {
        return isNetWorkError(throwable);
    }

    /** True for a captcha refusal; this build has no captcha screen to show for it. */
    public boolean handledCaptchaError(Throwable throwable) {
        return throwable instanceof YiDunCaptchaError;
    }

    public String getAppId() {
        return appId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getGameId() {
        return getStringData("alritra_gameId");
    }

    public String getCloudId() {
        return getStringData("alritra_cloudId");
    }

    public String getProjectId() {
        return getStringData("proj_project_id");
    }

    /** The game, sub-game and channel names the pay server knows the app by (settings). */
    public String getGameName() {
        return getStringData("ty_game_name");
    }

    public String getSubGameName() {
        return getStringData("ty_sub_game_name");
    }

    public String getChannelName() {
        return getStringData("ty_channel_name");
    }

    /** The app's version name. */
    public String getVersionName() {
        DeviceInfo.getInstance().init(context);
        return DeviceInfo.getInstance().getVersionName();
    }

    /** The pay server's proof of the session: its login token. */
    public String getAuthCode() {
        return token;
    }

    /** False: this build is the game's own, so pay results reach it as plain messages. */
    public boolean isForCP() {
        return false;
    }

    /** False for every pay type here: each outcome is reported to the server as well. */
    public boolean isPaybaceFromClient(String paytype) {
        return false;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    /** A string setting of the app by resource name; "" when it has none. */
    public String getStringData(String key) {
        return ResourceUtil.getString(context, key);
    }

    /** The server's base URL; it ends in "/" since request paths are appended to it. */
    public String getServer() {
        return server;
    }

    void setServer(String url) {
        String base = url == null ? "" : url;
        server = base.isEmpty() || base.endsWith("/") ? base : base + "/";
    }

    /** The language the server answers in: every request carries it as "lang". */
    void setServerLang(String lang) {
        serverLang = lang;
    }

    /** Addresses the server's host resolves to instead of DNS; none: DNS as usual. */
    void setHttpDnsIps(String[] ips) {
        List<InetAddress> addresses = new ArrayList<>();
        for (int i = 0; ips != null && i < ips.length; i++) {
            try {
                addresses.add(InetAddress.getByName(ips[i]));
            } catch (UnknownHostException e) {
                SDKLog.e("setHttpDnsIps, not an address: " + ips[i]);
            }
        }
        httpDnsIps = addresses;
    }

    public String getDBFolderPath(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "com.alritra.game");
        dir.mkdirs();
        return dir.getPath();
    }

    public boolean isNetWorkError(Throwable throwable) {
        return throwable instanceof IOException;
    }

    /** One client for every request: language, server fallback and HTTP DNS applied. */
    public synchronized OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .dns(this::lookup)
                    .addInterceptor(this::withLanguage)
                    .addInterceptor(ServerFallbackManager.getInstance().getFallbackInterceptor())
                    .build();
        }
        return httpClient;
    }

    /** Retrofit on the current server, its calls giving JSONObject Observables. */
    public synchronized Retrofit getRetrofit() {
        if (retrofit == null || !retrofit.baseUrl().toString().equals(server)) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(server)
                    .client(getHttpClient())
                    .addConverterFactory(new Converter.Factory() {
                        @Override
                        public Converter<okhttp3.ResponseBody, ?> responseBodyConverter(
                                java.lang.reflect.Type type, java.lang.annotation.Annotation[] annotations, Retrofit r) {
                            if (type != JSONObject.class) {
                                return null;
                            }
                            return body -> {
                                try {
                                    return new JSONObject(body.string());
                                } catch (JSONException e) {
                                    throw new IllegalStateException(e);
                                }
                            };
                        }
                    })
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }

    private List<InetAddress> lookup(String host) throws UnknownHostException {
        List<InetAddress> ips = httpDnsIps;
        HttpUrl serverUrl = HttpUrl.parse(server);
        if (!ips.isEmpty() && serverUrl != null && host.equals(serverUrl.host())) {
            return ips;
        }
        return Dns.SYSTEM.lookup(host);
    }

    private Response withLanguage(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        String lang = serverLang;
        if (!TextUtils.isEmpty(lang)) {
            request = request.newBuilder()
                    .url(request.url().newBuilder().setQueryParameter("lang", lang).build()).build();
        }
        return chain.proceed(request);
    }

    /** Each id as the device reports it; the fingerprint at once. */
    public void getDeviceId(final SDKCallBack.DeviceInfo callback) {
        DeviceInfo.getInstance().init(context);
        DeviceInfo.getInstance().getDeviceId(new UniqueIdListener() {
            @Override
            public void onDeviceId(String deviceId) {
                callback.onOriginalDeviceID(deviceId);
            }

            @Override
            public void onOAIDAvalid(boolean available, String oaid, String vendorName, String vendorVersion) {
                callback.onOaid(oaid);
            }

            @Override
            public void onGAID(boolean available, String gaid) {
                IDMappingManager.instance().setGoogleId(gaid);
                callback.onGoogleId(gaid);
            }
        });
        callback.onFingerPointId(fingerprintId());
    }

    /** The device id: (0, id). */
    public void getDeviceId(final SDKCallBack.Base1 callback) {
        DeviceInfo.getInstance().init(context);
        DeviceInfo.getInstance().getDeviceId(new UniqueIdListener() {
            @Override
            public void onDeviceId(String deviceId) {
                callback.callback(0, deviceId);
            }

            @Override
            public void onOAIDAvalid(boolean available, String oaid, String vendorName, String vendorVersion) {
            }

            @Override
            public void onGAID(boolean available, String gaid) {
            }
        });
    }

    /** The device fingerprint: (0, {"sdk_f1": a fresh token, "sdk_yidun_device_id"}, ""). */
    public void getYiDunZhiWenInfo(SDKCallBack.FingerPointInfo callback) {
        try {
            JSONObject info = new JSONObject()
                    .put("sdk_f1", UUID.randomUUID().toString())
                    .put("sdk_yidun_device_id", fingerprintId());
            callback.onFingerPointInfo(0, info.toString(), "");
        } catch (JSONException e) {
            callback.onFingerPointInfo(-1, "", String.valueOf(e.getMessage()));
        }
    }

    /**
     * This build carries no YiDun SDK: the fingerprint is a name-based UUID of the device's
     * ANDROID_ID, build fingerprint and package, the same on every call on this device.
     */
    private String fingerprintId() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = androidId + "|" + Build.FINGERPRINT + "|" + context.getPackageName();
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }

    /** The device as requests name it. */
    public class PhoneInfo {
        /** The device id sent with logins: the install uuid without dashes. */
        public String getDevice() {
            DeviceInfo.getInstance().init(context);
            return DeviceInfo.getInstance().getLocalUUID().replace("-", "");
        }

        public String getPhoneType() {
            return Build.MODEL;
        }

        public String getDeviceName() {
            DeviceInfo.getInstance().init(context);
            return DeviceInfo.getInstance().getDeviceName();
        }

        public String getOsName() {
            return "Android";
        }

        public String getOsVersion() {
            return Build.VERSION.RELEASE;
        }
    }
}
