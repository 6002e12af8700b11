/*
 * Decides once per process whether uninstall measurement through the AppsFlyer library is on, and
 * if it is, passes new push tokens to that library by reflection. Reflection means the library is
 * only called when it is present at runtime. The flag comes from the app's manifest metadata and
 * is cached in a shared static field. Data messages that carry the uninstall-tracking key are
 * recognised so the messaging service can drop them.
 */
package com.alritra.growsdk;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

public class AppsflyerUninstallMeasureHelper {

  private static final String TAG = "AFUninstall";


  /**
   * Null means the metadata has not been read yet. Once set, it keeps its value for the life of
   * the process. Threads racing on the first call each read the metadata and store the same
   * result.
   */
  private static volatile Boolean enable = null;

  public static boolean enableAFUninstallMeasure(Context context) {
    if (enable != null) {
      return enable;
    }

    try {
      ApplicationInfo applicationInfo =
          context.getPackageManager()
              .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);

      Bundle metaData = applicationInfo.metaData;

      if (metaData == null) {
        return (enable = false);
      }

      Object enableFlag = metaData.get("ty_enable_af_uninstall_measure");

      // A Boolean value is used directly and any other type is judged by its text. So the string
      // "true" in any letter case enables measurement, while an integer 1 becomes "1" and disables
      // it.
      if (enableFlag != null) {
        if (enableFlag instanceof Boolean) {
          return (enable = (boolean) enableFlag);
        } else {
          return (enable = Boolean.parseBoolean(enableFlag.toString()));
        }
      } else {
        return (enable = false);
      }
    } catch (PackageManager.NameNotFoundException e) {
      return (enable = false);
    }
  }

  public static boolean filterAfUninstallMsg(Map<String, String> data) {
    return data != null && data.containsKey("af-uinstall-tracking");
  }

  public static void onNewToken(String token, Application application) {
    if (token == null || token.isEmpty()) {
      return;
    }

    if (application == null) {
      return;
    }

    // check af enable, reflect af
    if (!enableAFUninstallMeasure(application)) {
      return;
    }

    try {
      Class<?> afLibClass = Class.forName("com.appsflyer.AppsFlyerLib");
      Object afInstance = afLibClass.getMethod("getInstance").invoke(null);
      afLibClass
          .getMethod("updateServerUninstallToken", Context.class, String.class)
          .invoke(afInstance, application, token);
      Log.d(TAG, "updateServerUninstallToken success, token=" + token);
    } catch (ClassNotFoundException e) {
      Log.w(TAG, "AppsFlyer SDK not found, skip uninstall token update", e);
    } catch (NoSuchMethodException e) {
      Log.w(TAG, "AppsFlyer method not found, skip uninstall token update", e);
    } catch (Exception e) {
      Log.w(TAG, "Failed to update AppsFlyer uninstall token", e);
    }
  }

}
