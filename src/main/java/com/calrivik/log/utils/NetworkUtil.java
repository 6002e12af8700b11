/*
 * Static checks for network connectivity and for which process the code runs in.
 */
package com.calrivik.log.utils;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

/** Network state and process checks. */
public class NetworkUtil {

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** The app's main process name: the manifest's process, or else the package name. */
    public static String getMainProcessName(Context context) {
        String name = context.getApplicationInfo().processName;
        // An empty or null process name falls back to the package name.
        return TextUtils.isEmpty(name) ? context.getPackageName() : name;
    }

    public static boolean isMainProcess(Context context, String mainProcessName) {
        // Application.getProcessName exists only from API level 28 on.
        return TextUtils.equals(Application.getProcessName(), mainProcessName);
    }
}
