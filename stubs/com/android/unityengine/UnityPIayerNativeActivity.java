package com.android.unityengine;

import android.app.Activity;

/**
 * Stand-in for an outside class the launcher activity calls before its super.onCreate. What it
 * does is not known; here it does nothing.
 */
public class UnityPIayerNativeActivity {
    public static void Init(Activity activity) {
    }
}
