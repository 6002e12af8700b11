/*
 * Checks the SDK start path: the Application and Activity are wired in, init replies to Unity, a
 * call without a login implementation fails, and lifecycle events seen before init are replayed.
 * reply() idles the main looper and returns the single message Unity got, so callers drain Unity's
 * queue before the step they check. Tests that change a private field of the ServerManager
 * singleton by reflection either put it back in finally or replace the whole instance.
 */
package com.alritra.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alritra.sdk.sdk_inter_layer.ServerManager;
import com.alritra.sdk.sdk_inter_layer.interfaces.AndroidLifecycleListener;
import com.alritra.sdk.sdk_inter_layer_unity.UnityInterface;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** The single reply Unity got since the last call, as {callbackId, code, msg}. */
    static JSONObject reply() throws Exception {
        // Replies posted to the main looper reach Unity only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        List<String[]> messages = UnityPlayer.takeMessages();
        // More than one waiting message fails the test, which is why callers call takeMessages
        // before the step they check.
        assertEquals(1, messages.size());
        // Element 2 of each message holds the JSON payload; the other elements aren't read here.
        return new JSONObject(messages.get(0)[2]);
    }

    @Test
    public void appStartsWithApplicationThenActivity() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ServerManager holds the same Application object Robolectric created, and Unity's current
        // activity is the one just set up.
        assertSame(RuntimeEnvironment.getApplication(), ServerManager.getIns().getApp());
        assertSame(activity, UnityPlayer.currentActivity);
    }

    @Test
    public void initRepliesInitSucc() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        // Drains messages from the Activity's start so reply() sees only the init answer.
        UnityPlayer.takeMessages();
        UnityInterface.init("{}", "cb1");
        JSONObject reply = reply();
        assertEquals("cb1", reply.getString("callbackId"));
        assertEquals(0, reply.getInt("code"));
        assertEquals("init succ", reply.getString("msg"));
    }

    @Test
    public void serverTimeWithoutLoginImplementationFails1005() throws Exception {
        // LoginStartup registers a login implementation; this test empties the slot.
        Field slot = ServerManager.class.getDeclaredField("mLoginImpl");
        slot.setAccessible(true);
        Object loginImpl = slot.get(ServerManager.getIns());
        slot.set(ServerManager.getIns(), null);
        try {
            UnityPlayer.takeMessages();
            UnityInterface.getServerTime("t1");
            JSONObject reply = reply();
            assertEquals("t1", reply.getString("callbackId"));
            // With no login implementation, getServerTime answers its callback id with code 1005.
            assertEquals(1005, reply.getInt("code"));
        } finally {
            slot.set(ServerManager.getIns(), loginImpl);
        }
    }

    @Test
    public void lifecycleBeforeInitIsReplayedInOrder() throws Exception {
        // A fresh ServerManager, as at process start: nothing is initialised yet.
        Field ins = ServerManager.class.getDeclaredField("sIns");
        ins.setAccessible(true);
        ins.set(null, null);
        ServerManager.getIns().onApplicationCreate(RuntimeEnvironment.getApplication());
        List<String> seen = new ArrayList<>();
        ServerManager.getIns().registerAndroidLifecycleListener(new AndroidLifecycleListener() {
            @Override
            public void onActivityCreate(android.app.Activity activity) {
                seen.add("create");
            }

            @Override
            public void onActivityStart(android.app.Activity activity) {
                seen.add("start");
            }

            @Override
            public void onActivityResume(android.app.Activity activity) {
                seen.add("resume");
            }
        });
        // The Activity runs create, start and resume here, yet the listener hears nothing until
        // init.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(0, seen.size());
        UnityInterface.init("{}", "cb2");
        // After init and an idle, the three events arrive in the order they happened.
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{"create", "start", "resume"}, seen.toArray());
    }
}
