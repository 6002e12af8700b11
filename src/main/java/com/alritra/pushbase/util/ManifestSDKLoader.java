/*
 * Builds the list of push SDK implementations named in the app's manifest meta-data. Each key
 * starting with META_DATA_PREFIX must map to a non-empty class name. That class must implement SDK
 * and have an accessible no-argument constructor. Entries that fail any check are logged and
 * skipped rather than stopping the load, and the result is an empty list, not null, when nothing
 * loads.
 */
package com.alritra.pushbase.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.alritra.pushbase.third.SDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ManifestSDKLoader {

    public static final String META_DATA_PREFIX = "com.alritra.pushbase.SDK.";

    private ManifestSDKLoader() {
    }

    public static List<SDK> load(Context context) {
        List<SDK> sdks = new ArrayList<>();
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            if (metaData == null) {
                return sdks;
            }

            List<String> keys = new ArrayList<>();
            for (String key : metaData.keySet()) {
                if (key.startsWith(META_DATA_PREFIX)) {
                    keys.add(key);
                }
            }
            // Sorting fixes the load order by key text, not by number: a key ending in .10 comes
            // before one ending in .2.
            Collections.sort(keys);

            for (String key : keys) {
                Object value = metaData.get(key);
                // Non-string values, such as a number written in the manifest, are skipped along
                // with empty strings.
                if (!(value instanceof String) || ((String) value).length() == 0) {
                    LogUtils.e("Push SDK class is empty for manifest key: " + key);
                    continue;
                }

                String className = (String) value;
                try {
                    Class<?> clazz = Class.forName(className);
                    if (!SDK.class.isAssignableFrom(clazz)) {
                        LogUtils.e("Manifest class does not implement SDK: " + className);
                        continue;
                    }
                    sdks.add((SDK) clazz.getDeclaredConstructor().newInstance());
                } catch (Exception | LinkageError e) {
                    LogUtils.e("Failed to load push SDK: " + className + ", " + e.getMessage());
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e("Failed to read push SDK manifest metadata: " + e.getMessage());
        }
        LogUtils.d("load sdks:" + sdks.size());
        return sdks;
    }
}
