package com.alritra.sdk.sdk_inter_garlelio_unity;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import com.alritra.host.UnityHost;
import com.applovin.mediation.ads.StandInAds;
import com.alritra.sdk.Activity;
import com.alritra.standin.StandInServer;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.BindException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Plays Unity's part in the ad SDK's tests: starts the app and reads the events Unity hears. */
final class Unity {
    private static final List<JSONObject> sHeard = new ArrayList<>();
    /** The launcher activity started by start(). */
    static ActivityController<Activity> sApp;

    private Unity() {
    }

    /**
     * Starts the server (or uses the one another sandbox runs; its answers are computed from the
     * request alone) and the app. Returns true when this call took the port.
     */
    static boolean start() throws Exception {
        boolean own = true;
        try {
            StandInServer.start();
        } catch (BindException e) {
            own = false;
        }
        sApp = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true);
        UnityPlayer.takeMessages();
        sHeard.clear();
        return own;
    }

    /** Starts the app with ads filling, and the SDK initialised (once a sandbox) in MAX mode. */
    static void startInitialized() throws Exception {
        start();
        StandInAds.loadErrorCode = 0;
        if (!GarleLioUnityInterface.isSdkInitialized()) {
            assertTrue(init("{}").getBoolean("success"));
        }
    }

    /** Runs the main looper while ms of real time pass (the SDK also works on other threads). */
    static void settle(long ms) throws InterruptedException {
        UnityHost.settle(ms);
    }

    /** The next event of this type and name that Unity hears, waiting up to 10 s. */
    static JSONObject await(String adType, String event) throws Exception {
        for (int i = 0; i < 500; i++) {
            for (String[] message : UnityPlayer.takeMessages()) {
                sHeard.add(new JSONObject(message[2]));
            }
            for (Iterator<JSONObject> it = sHeard.iterator(); it.hasNext(); ) {
                JSONObject heard = it.next();
                if (adType.equals(heard.getString("adType")) && event.equals(heard.getString("event"))) {
                    it.remove();
                    return heard;
                }
            }
            settle(20);
        }
        fail("Unity never heard " + adType + "/" + event + "; heard " + sHeard);
        return null;
    }

    /** Whether Unity has heard this event and it has not been awaited yet. */
    static boolean heard(String adType, String event) throws Exception {
        for (String[] message : UnityPlayer.takeMessages()) {
            sHeard.add(new JSONObject(message[2]));
        }
        for (JSONObject heard : sHeard) {
            if (adType.equals(heard.getString("adType")) && event.equals(heard.getString("event"))) {
                return true;
            }
        }
        return false;
    }

    /** initializeSdk with these params, and the "extra" of the initialized event. */
    static JSONObject init(String params) throws Exception {
        GarleLioUnityInterface.initializeSdk(params);
        return await("sdk", "initialized").getJSONObject("extra");
    }
}
