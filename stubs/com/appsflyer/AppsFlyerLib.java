package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Stand-in for the AppsFlyer SDK's AppsFlyerLib, with no network: it keeps what the app sets (dev
 * key, customer user id, additional data) and records and prints each launch, in-app event, ad
 * revenue and uninstall token it would send, each carrying the additional data ("customData") and
 * the customer user id as AppsFlyer sends them along. The AppsFlyer id is made on the first call
 * and kept in preferences; after the first start the conversion listener hears an organic install.
 */
public class AppsFlyerLib {
    private static final AppsFlyerLib sIns = new AppsFlyerLib();
    /** What would have gone to AppsFlyer, oldest first. */
    public static final List<Map<String, Object>> sent = Collections.synchronizedList(new ArrayList<>());
    private final Handler main = new Handler(Looper.getMainLooper());
    private String devKey;
    private AppsFlyerConversionListener conversionListener;
    private Map<String, Object> customData = new HashMap<>();
    private String customerUserId;

    public static AppsFlyerLib getInstance() {
        return sIns;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        return this;
    }

    /** A copy is kept: later changes to the caller's map are not sent. */
    public void setAdditionalData(Map<String, Object> data) {
        customData = data == null ? new HashMap<>() : new HashMap<>(data);
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public String getAppsFlyerUID(Context context) {
        SharedPreferences sp = prefs(context);
        String uid = sp.getString("AF_UID", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
            sp.edit().putString("AF_UID", uid).apply();
        }
        return uid;
    }

    /** Fails with 41 (no dev key) unless a dev key is given here or in init. */
    public void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        String key = TextUtils.isEmpty(devKey) ? this.devKey : devKey;
        if (TextUtils.isEmpty(key)) {
            main.post(() -> listener.onError(41, "No dev key"));
            return;
        }
        boolean first = !prefs(context).getBoolean("launched", false);
        prefs(context).edit().putBoolean("launched", true).apply();
        send(context, "launch", null, null, listener);
        if (conversionListener != null) {
            Map<String, Object> conversion = new HashMap<>();
            conversion.put("af_status", "Organic");
            conversion.put("is_first_launch", first);
            main.post(() -> conversionListener.onConversionDataSuccess(conversion));
        }
    }

    public void logEvent(Context context, String eventName, Map<String, Object> values, AppsFlyerRequestListener listener) {
        send(context, "event", eventName, values, listener);
    }

    public void logAdRevenue(AFAdRevenueData data, Map<String, Object> additionalParameters) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("monetizationNetwork", data.monetizationNetwork);
        values.put("mediationNetwork", data.mediationNetwork.getValue());
        values.put("currency", data.currencyIso4217Code);
        values.put("revenue", data.revenue);
        values.put("additional", additionalParameters);
        send(null, "adRevenue", null, values, null);
    }

    public void updateServerUninstallToken(Context context, String token) {
        Map<String, Object> values = new HashMap<>();
        values.put("token", token);
        send(context, "uninstallToken", null, values, null);
    }

    private void send(Context context, String type, String name, Map<String, Object> values, AppsFlyerRequestListener listener) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("type", type);
        if (name != null) {
            record.put("name", name);
        }
        record.put("values", values == null ? new HashMap<>() : new HashMap<>(values));
        record.put("customData", new HashMap<>(customData));
        record.put("customerUserId", customerUserId);
        sent.add(record);
        System.out.println("appsflyer: " + record);
        if (listener != null) {
            main.post(listener::onSuccess);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
    }
}
