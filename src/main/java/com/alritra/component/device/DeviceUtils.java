/*
 * Gathers facts about the device, its network and the running app, mostly as strings ready to
 * send. A private preferences file backs kept(), which writes a value only when none is stored, so
 * getLocalUUID and getDeviceId give back the first value ever made, on later calls and on later
 * launches. getDeviceId answers through a UniqueIdListener on the main looper, while every other
 * query returns at once. getDeviceMetaValue bundles several of the build and screen getters into
 * one JSON string, and the version getters share packageInfo, which turns a missing package into
 * null.
 */
package com.alritra.component.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.alritra.component.listener.UniqueIdListener;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queries of this device, its network and this app. The local UUID and the device id are made once
 * and kept in preferences, so they stay the same across launches.
 */
public class DeviceUtils {
    /**
     * Name of the private preferences file that holds the kept ids; if it changes, every kept id
     * is made afresh.
     */
    private static final String PREFS = "alritra_component_device";

    private final Context mContext;
    private final SharedPreferences mPrefs;

    public DeviceUtils(Context context) {
        // The application context is kept instead of the one passed in, so an activity given here
        // is not held by this object.
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored value for key, or stores fresh and returns it when nothing (or an empty
     * string) is stored. Synchronized so two threads on the same instance cannot both find nothing
     * and store different values; apply writes to disk in the background. The caller evaluates
     * fresh before this runs, even when it is then thrown away.
     */
    private synchronized String kept(String key, String fresh) {
        String value = mPrefs.getString(key, null);
        if (TextUtils.isEmpty(value)) {
            value = fresh;
            mPrefs.edit().putString(key, value).apply();
        }
        return value;
    }

    public String getLocalUUID() {
        // The first call stores a random UUID in its hyphenated text form; each later call returns
        // that stored one and discards the new UUID made for the argument.
        return kept("local_uuid", UUID.randomUUID().toString());
    }

    /**
     * The device id is the Android id, or a random id where the device has none. The answers come
     * on the main thread: no advertising-id service is bound here, so GAID and OAID are reported as
     * unavailable, before the device id.
     */
    public void getDeviceId(final UniqueIdListener listener) {
        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Without an Android id, a random UUID with its hyphens removed (32 hex characters) is
        // used. Once an id is stored it wins, even if the Android id later differs.
        final String deviceId = kept("device_id", TextUtils.isEmpty(androidId) ? UUID.randomUUID().toString().replace("-", "") : androidId);
        // Posting makes the three callbacks run later on the main thread, in this order, even when
        // getDeviceId is itself called on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onGAID(false, "");
            listener.onOAIDAvalid(false, "", "", "");
            listener.onDeviceId(deviceId);
        });
    }

    public String getPhoneMaker() {
        return Build.MANUFACTURER;
    }

    public String getPhoneModel() {
        return Build.MODEL;
    }

    public String getDeviceName() {
        return Build.DEVICE;
    }

    public String getBuildName() {
        return Build.DISPLAY;
    }

    public String getHardwareName() {
        return Build.HARDWARE;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getApiLevel() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public String getDeviceCpuCores() {
        // The processor count the runtime reports at this call, as text.
        return String.valueOf(Runtime.getRuntime().availableProcessors());
    }

    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getCarrier() {
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // An empty string stands both for no telephony service and for no operator name.
        return tm == null || tm.getNetworkOperatorName() == null ? "" : tm.getNetworkOperatorName();
    }

    private DisplayMetrics metrics() {
        // The display size in pixels as the app's resources see it.
        return mContext.getResources().getDisplayMetrics();
    }

    public String getDisplayWidth() {
        return String.valueOf(metrics().widthPixels);
    }

    public String getDisplayHeight() {
        return String.valueOf(metrics().heightPixels);
    }

    /** The first IPv4 address of this device that is not loopback, or "". */
    public String getHostIp() {
        try {
            // Interfaces and their addresses are walked in the order the system lists them, so the
            // result is the first match in that order; IPv6 addresses are skipped.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a null enumeration when there are no interfaces, ends the
            // search with an empty string.
            e.printStackTrace();
        }
        return "";
    }

    /** The device's build and screen as JSON text. */
    public String getDeviceMetaValue() {
        JSONObject meta = new JSONObject();
        try {
            // Every value is a string, counts and pixel sizes included, because each getter
            // returns one. A null getter result makes put drop that key instead of failing.
            meta.put("device_name", getDeviceName()).put("build_name", getBuildName())
                    .put("hardware", getHardwareName()).put("cpu_cores", getDeviceCpuCores())
                    .put("display_width", getDisplayWidth()).put("display_height", getDisplayHeight())
                    .put("country", getCountry()).put("language", getLanguage());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return meta.toString();
    }

    private PackageInfo packageInfo(String packageName) {
        try {
            // Flags 0 asks only for the basic package fields, which is all the version getters
            // read.
            return mContext.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e) {
            // Null for a package that is not installed or any other lookup error, so callers fall
            // back to "" or 0.
            return null;
        }
    }

    public String getVersionName() {
        PackageInfo info = packageInfo(mContext.getPackageName());
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public long getVersionCode() {
        PackageInfo info = packageInfo(mContext.getPackageName());
        // getLongVersionCode joins versionCode and versionCodeMajor into one long; it exists from
        // API 28.
        return info == null ? 0 : info.getLongVersionCode();
    }

    /** The Google Play services version name, or "" when they are not installed. */
    public String getGooglePlayServiceVersion() {
        PackageInfo info = packageInfo("com.google.android.gms");
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public String getNetworkType() {
        return getNetworkType(mContext);
    }

    /** "wifi", "2g" to "5g" by the mobile network's kind, or "unknown". */
    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as unknown.
        if (info == null || !info.isConnected()) {
            return "unknown";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "wifi";
        }
        // Ethernet, Bluetooth, VPN and any other connection type are reported as unknown.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "unknown";
        }
        // Only the listed 2G, 4G and 5G subtypes are named; any other subtype falls to 3g, e.g.
        // NETWORK_TYPE_HSPA gives "3g", while IWLAN, though carried over Wi-Fi, gives "4g".
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                return "unknown";
            default:
                return "3g";
        }
    }
}
