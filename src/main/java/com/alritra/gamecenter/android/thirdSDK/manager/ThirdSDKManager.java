/*
 * Loads the adapter classes named in SDK_CLASSES and passes lifecycle calls on to them. sdks()
 * builds the adapter list lazily on the first of onAttachBaseContext, onApplicationCreate or
 * onActivityCreate, and the list is fixed after that. Those three calls go to every loaded adapter
 * in list order. Resume, pause, result and destroy go only to adapters that registered themselves
 * in LifeSDKs or DestroySDKs. sContext, set by the two application calls, backs getString, so
 * settings read before either call come back empty.
 */
package com.alritra.gamecenter.android.thirdSDK.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.alritra.gamecenter.android.thirdSDK.SDK;
import com.alritra.gamecenter.android.thirdSDK.SDKDestroy;
import com.alritra.gamecenter.android.thirdSDK.SDKLife;
import com.alritra.gamesdk.event.data.GameEventData;
import com.alritra.gamesdk.util.ResourceUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The channel adapters: created by class name from SDK_CLASSES on the app's first lifecycle
 * event, each then hears the app and activity lifecycle (LoginLifecycleListener hands it on).
 * Also the channels' settings, read by name.
 */
public final class ThirdSDKManager {
    private static final String TAG = "ThirdSDKManager";
    /** The adapters, one a line, in this order; a class that is absent or fails is skipped. */
    private static final List<String> SDK_CLASSES = Arrays.asList(
            "com.alritra.gamecenter.android.thirdSDK.HWGuestSDK",
            "com.alritra.gamecenter.android.thirdSDK.HwGoogleSDK",
            "com.alritra.gamecenter.android.thirdSDK.HwGooglePlaySDK",
            "com.alritra.gamecenter.android.thirdSDK.AppsFlyerSDK",
            "com.alritra.gamecenter.android.thirdSDK.FirebaseAttributionSDK",
            "com.alritra.gamecenter.android.thirdSDK.FirebaseCrashSDK",
            "com.alritra.gamecenter.android.thirdSDK.WeixinSDK",
            "com.alritra.gamecenter.android.thirdSDK.FacebookSDK",
            "com.alritra.gamecenter.android.thirdSDK.GoogleAgeSDK");
    /**
     * Null until sdks() first runs; only touched inside that synchronized method.
     */
    private static List<SDK> sSDKs;
    /**
     * Holds the Application rather than the base context, so getString reads the app's resources
     * once attach or create has run.
     */
    private static Context sContext;

    private ThirdSDKManager() {
    }

    private static synchronized List<SDK> sdks() {
        if (sSDKs == null) {
            sSDKs = new ArrayList<>();
            for (String name : SDK_CLASSES) {
                try {
                    // Class.forName plus newInstance needs a public no-argument constructor; a
                    // class absent from the build or one whose library is missing throws, and the
                    // catch drops only that adapter.
                    sSDKs.add((SDK) Class.forName(name).newInstance());
                } catch (Exception | LinkageError e) {
                    Log.d(TAG, "adapter " + name + " skipped: " + e);
                }
            }
        }
        // Returns a copy, so an adapter that calls back into the manager cannot change the list
        // being walked.
        return new ArrayList<>(sSDKs);
    }

    public static void onAttachBaseContext(Application application, Context base) {
        sContext = application;
        for (SDK sdk : sdks()) {
            sdk.onAttachBaseContext(base, application);
        }
    }

    public static void onApplicationCreate(Application application) {
        // Set before the loop because adapters read their settings during this call, as WeixinSDK
        // reads its app id.
        sContext = application;
        for (SDK sdk : sdks()) {
            sdk.onApplicationCreate(application);
        }
    }

    public static void onActivityCreate(Activity activity) {
        for (SDK sdk : sdks()) {
            sdk.onActivityCreate(activity);
        }
    }

    public static void onActivityResume(Activity activity) {
        // Only adapters that put themselves in LifeSDKs hear this; the list is a copy, so one
        // registering during the loop is first called on the next event.
        for (SDKLife sdk : LifeSDKs.get().all()) {
            sdk.onResume(activity);
        }
    }

    public static void onActivityPause(Activity activity) {
        for (SDKLife sdk : LifeSDKs.get().all()) {
            sdk.onPause(activity);
        }
    }

    public static void onActivityResult(GameEventData.ActivityResult result) {
        for (SDKLife sdk : LifeSDKs.get().all()) {
            sdk.onActivityResult(result);
        }
    }

    public static void onActivityDestroy(Activity activity) {
        // Goes to DestroySDKs registrants only, in their registration order.
        for (SDKDestroy sdk : DestroySDKs.get().all()) {
            sdk.onActivityDestroy(activity);
        }
    }

    /** The app's string setting of that name; "" when it has none. */
    public static String getString(String key) {
        return getString(sContext, key);
    }

    public static String getString(Context context, String key) {
        // With no context yet the answer is an empty string rather than a failure; otherwise
        // ResourceUtil looks the key up.
        return context == null ? "" : ResourceUtil.getString(context, key);
    }
}
