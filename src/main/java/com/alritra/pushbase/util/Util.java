/*
 * Static helpers that read the device language, time zone and notification permission for the push
 * token report.
 */
package com.alritra.pushbase.util;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.TimeZone;

public class Util {
    public static final String defalutValuePre = "GROWSDK-PUSHSDK-DEFAULT-";

    /**
     * Returns the short standard-time name, ignoring daylight saving even when it is in effect.
     */
    public static String getCurrentTimeZone() {
        TimeZone tz = TimeZone.getDefault();
        return tz.getDisplayName(false, TimeZone.SHORT);
    }

    /**
     * Returns the language code only, without the country, e.g. "en" for an English locale.
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage();
    }

    /**
     * Returns true only when notifications are confirmed enabled; any exception yields false. From
     * Android 8.0 it asks NotificationManager. Below that it calls AppOpsManager's checkOpNoThrow
     * through reflection with the OP_POST_NOTIFICATION op.
     */
    public static boolean getPushPermissionStatus(Context context) {
        boolean notifyState = false;
        try {
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getPackageName();
            int uid = appInfo.uid;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//8.0手机以上
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                return notificationManager.areNotificationsEnabled();
            } else {//8.0手机以下
                AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                Class appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                // The field is static, so the argument to get is ignored; the boxed value is
                // turned into an int through its text.
                int value = Integer.parseInt(String.valueOf(opPostNotificationValue.get(Integer.class)));
                notifyState = (Integer.parseInt(String.valueOf(checkOpNoThrowMethod.invoke(appOpsManager, value, uid, pkg))) == AppOpsManager.MODE_ALLOWED);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notifyState;
    }

}
