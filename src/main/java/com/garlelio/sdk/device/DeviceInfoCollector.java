/*
 * Collects a DeviceInfo snapshot once per process and hands it to one registered callback. The
 * first collect() runs collectSync() on a background thread; later calls refresh only the country
 * field of the cached object and notify on the caller's thread. An AtomicBoolean drops collect()
 * calls that overlap a running one. collectSync() builds the full info, falls back to the basic
 * fields if building throws, and caches the result. init must run before collecting, because every
 * builder reads the context and storage it sets; it also deletes an older persisted device-info
 * key.
 */
package com.garlelio.sdk.device;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import com.garlelio.sdk.infra.LocalStorage;
import com.garlelio.sdk.infra.Logger;
import com.garlelio.sdk.infra.ThreadUtil;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 设备信息采集器
 * <p>
 * 负责异步采集设备硬件信息和持久化数据，通过回调通知完成。
 */
public class DeviceInfoCollector {

    /** DeviceInfo 采集回调接口 */
    public interface DeviceInfoCallback {
        /**
         * Invoked on a background thread for the first collection and on the calling thread once
         * the info is cached.
         */
        void onDeviceInfoReady(DeviceInfo info);
    }

    private static final String TAG = "DeviceInfoCollector";
    private static final DeviceInfoCollector INSTANCE = new DeviceInfoCollector();

    private static final String KEY_INSTALL_TS = "garlelio_install_ts";

    private Context context;
    private LocalStorage storage;
    /**
     * Volatile so collect() can check the cache without the monitor that collectSync() holds.
     */
    private volatile DeviceInfo currentDeviceInfo;
    private final AtomicBoolean collecting = new AtomicBoolean(false);
    /**
     * Single slot: setting a new callback replaces the old one, and null stops notifications.
     */
    private volatile DeviceInfoCallback callback;

    private DeviceInfoCollector() {
    }

    public static DeviceInfoCollector getInstance() {
        return INSTANCE;
    }

    /**
     * 初始化采集器
     *
     * @param context 应用上下文
     */
    public synchronized void init(Context context) {
        this.context = context.getApplicationContext();
        this.storage = LocalStorage.getInstance();

        // 清理遗留的持久化设备信息
        if (storage.contains("garlelio_device_info")) {
            storage.remove("garlelio_device_info");
        }
    }

    /**
     * 设置采集完成回调
     */
    public void setCallback(DeviceInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * 异步采集设备信息，完成后通过回调通知
     */
    public void collect() {
        // getAndSet returns the previous flag, so a call made while a collection runs returns
        // without notifying.
        if (collecting.getAndSet(true)) {
            return;
        }

        DeviceInfo cached = currentDeviceInfo;
        if (cached != null) {
            // The cached object is changed in place, so anyone holding an earlier reference also
            // sees the new country.
            refreshLocaleInfo(cached);
            // Cleared before notifying, so the callback may call collect() again.
            collecting.set(false);
            notifyReady(cached);
            return;
        }

        ThreadUtil.runOnBackground(() -> {
            try {
                DeviceInfo result = collectSync();
                notifyReady(result);
            } finally {
                // Runs in finally, so the flag is cleared even if building or the callback throws.
                collecting.set(false);
            }
        });
    }

    /**
     * 同步采集设备信息（带缓存，已采集过则直接返回）
     */
    public synchronized DeviceInfo collectSync() {
        // Under the monitor, so concurrent callers build the info only once.
        if (currentDeviceInfo != null) {
            refreshLocaleInfo(currentDeviceInfo);
            return currentDeviceInfo;
        }
        try {
            currentDeviceInfo = buildDeviceInfo();
            Logger.i(TAG, "Device info collected: " + currentDeviceInfo);
            return currentDeviceInfo;
        } catch (Exception e) {
            Logger.e(TAG, "Device info collection failed, using basic info", e);
            // The fallback leaves the WebView and Play Services versions null.
            currentDeviceInfo = buildBasicInfo();
            return currentDeviceInfo;
        }
    }

    /**
     * 获取当前已采集的设备信息（可能为 null）
     */
    public DeviceInfo getCurrentDeviceInfo() {
        return currentDeviceInfo;
    }

    // ==================== 私有方法 ====================

    private DeviceInfo buildDeviceInfo() {
        DeviceInfo info = buildBasicInfo();
        info.webviewVersion = getWebViewVersion();
        info.playServiceVersion = getPlayServiceVersion();
        return info;
    }

    private DeviceInfo buildBasicInfo() {
        DeviceInfo info = new DeviceInfo();
        info.platform = "android";
        info.packageName = context.getPackageName();
        info.osVersion = Build.VERSION.RELEASE;
        info.appVersion = getAppVersion();
        info.sdkVersion = "1.4.2";
        refreshLocaleInfo(info);
        info.installTs = getInstallTimestamp();
        info.ram = getDeviceRam();

        // The first build saves the install time, and getInstallTimestamp returns that saved value
        // on later launches.
        if (!storage.contains(KEY_INSTALL_TS)) {
            storage.putLong(KEY_INSTALL_TS, info.installTs);
        }
        return info;
    }

    /**
     * 刷新 sdk_country：仅使用 Locale.getDefault().getCountry()。
     */
    private void refreshLocaleInfo(DeviceInfo info) {
        Locale defaultLocale = Locale.getDefault();
        String country = defaultLocale.getCountry();
        // Locale.ROOT keeps uppercasing free of locale-specific case rules; for example " us"
        // becomes "US", and an empty country stays "".
        info.sdkCountry = country == null ? "" : country.trim().toUpperCase(Locale.ROOT);
    }

    private String getAppVersion() {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private long getInstallTimestamp() {
        // The default 0 means nothing was saved; any positive saved value is returned as is.
        long saved = storage.getLong(KEY_INSTALL_TS, 0);
        if (saved > 0) {
            return saved;
        }
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pi.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the current time is used instead.
            return System.currentTimeMillis();
        }
    }

    private long getDeviceRam() {
        try {
            ActivityManager am =
                    (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                ActivityManager.MemoryInfo memInfo =
                        new ActivityManager.MemoryInfo();
                am.getMemoryInfo(memInfo);
                // Bytes to MiB by integer division; for example 4_000_000_000 bytes gives 3814.
                return memInfo.totalMem / (1024 * 1024);
            }
        } catch (Exception e) {
            Logger.w(TAG, "Failed to get RAM info", e);
        }
        // Returns 0 when the service is unavailable or the query throws.
        return 0;
    }

    private String getWebViewVersion() {
        try {
            // getCurrentWebViewPackage exists only from API 26, so older devices get null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageInfo info = WebView.getCurrentWebViewPackage();
                if (info != null) {
                    return info.versionName;
                }
            }
        } catch (Exception e) {
            Logger.w(TAG, "Failed to get WebView version", e);
        }
        return null;
    }

    private String getPlayServiceVersion() {
        try {
            // Looks up the Play Services package by name; if it is not installed the result is
            // null.
            PackageInfo pi = context.getPackageManager()
                    .getPackageInfo("com.google.android.gms", 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private void notifyReady(DeviceInfo deviceInfo) {
        // Read once into a local so a concurrent setCallback(null) cannot clear it between the
        // check and the call.
        DeviceInfoCallback cb = callback;
        if (cb != null) {
            cb.onDeviceInfoReady(deviceInfo);
        }
    }
}
