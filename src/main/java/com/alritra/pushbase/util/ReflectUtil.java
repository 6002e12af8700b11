package com.alritra.pushbase.util;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

/** The push SDK classes tried by name when the manifest names none; absent ones are skipped. */
public class ReflectUtil {
    public static List<String> getClassName(Context context) {
        return Arrays.asList("com.alritra.growsdk.third.FirebasePushSDK");
    }
}
