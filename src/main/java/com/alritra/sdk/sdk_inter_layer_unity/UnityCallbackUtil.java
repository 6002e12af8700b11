package com.alritra.sdk.sdk_inter_layer_unity;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replies to Unity for a callbackId.
 *
 * Contract:
 *   - GameObject: "NativeCallBack"
 *   - Method:     "CallBack"
 *   - payload:    {"callbackId": id, "code": 0 on success or the fail code, "msg": msg}
 *                 (a null id or msg is sent as "", so the three keys are always present)
 *
 * The three families (post, newPost, newNewPost) send the same shape; each job keeps the family
 * its call site names.
 */
public final class UnityCallbackUtil {
    private static final String TAG = "UnityCallbackUtil";
    private static final String GAME_OBJECT = "NativeCallBack";
    private static final String CALLBACK = "CallBack";

    private UnityCallbackUtil() {
    }

    public static void postSuccMsgToUnity(String id, String msg) {
        send(id, 0, msg);
    }

    public static void postFailMsgToUnity(String id, int code, String msg) {
        send(id, code, msg);
    }

    public static void newPostSuccMsgToUnit(String id, String msg) {
        send(id, 0, msg);
    }

    public static void newPostFailMsgToUnity(String id, int code, String msg) {
        send(id, code, msg);
    }

    public static void newNewPostSuccMsgToUnit(String id, String msg) {
        send(id, 0, msg);
    }

    public static void newNewPostFailMsgToUnity(String id, int code, String msg) {
        send(id, code, msg);
    }

    /**
     * Never throws to its callers: a payload that cannot be built, or a missing Unity runtime, is
     * only logged.
     */
    private static void send(String id, int code, String msg) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("callbackId", id == null ? "" : id);
            payload.put("code", code);
            payload.put("msg", msg == null ? "" : msg);
        } catch (JSONException e) {
            Log.e(TAG, "send build json failed", e);
            return;
        }
        try {
            UnityPlayer.UnitySendMessage(GAME_OBJECT, CALLBACK, payload.toString());
        } catch (Throwable t) {
            Log.w(TAG, "UnitySendMessage failed (Unity runtime absent?): " + t.getMessage());
        }
    }
}
