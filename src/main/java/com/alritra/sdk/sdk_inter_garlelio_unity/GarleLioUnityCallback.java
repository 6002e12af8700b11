package com.alritra.sdk.sdk_inter_garlelio_unity;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统一回调给 Unity 的桥接方法。
 *
 * 契约：
 *   - GameObject: "NativeCallBack"
 *   - Method:     "UnifiedNativeCallback"
 *   - payload:    单参数，String，JSON：
 *       {
 *         "action":  "...",   // 为空时默认 "AdEventListener"
 *         "adType":  "...",
 *         "event":   "...",
 *         "mid":     "...",
 *         "extra":   { ... }   // 可选
 *       }
 */
final class GarleLioUnityCallback {
    private static final String TAG = "GarleLioUnityCallback";
    private static final String GAME_OBJECT = "NativeCallBack";
    private static final String UNIFIED_CALLBACK = "UnifiedNativeCallback";

    /**
     * Only static methods, so no instances.
     */
    private GarleLioUnityCallback() {
    }

    /**
     * 单一入口回调。
     *
     * @param action  为空时使用 "AdEventListener"
     * @param adType  adType 字符串
     * @param event   keyAction 字符串
     * @param mid     广告位 mid
     * @param extra   可选，业务自定义字段；可为 null
     */
    static void dispatch(String action, String adType, String event, String mid, JSONObject extra) {
        // A null or empty action becomes "AdEventListener", and null adType, event or mid become
        // "". Unity therefore always gets these four keys. extra is left out when it is null.
        JSONObject payload = new JSONObject();
        try {
            payload.put("action", action == null || action.isEmpty() ? "AdEventListener" : action);
            payload.put("adType", adType == null ? "" : adType);
            payload.put("event", event == null ? "" : event);
            payload.put("mid", mid == null ? "" : mid);
            if (extra != null) {
                payload.put("extra", extra);
            }
        } catch (JSONException e) {
            Log.e(TAG, "dispatch build json failed", e);
            // If the payload cannot be built, nothing is sent to Unity.
            return;
        }
        // Throwable is caught, not just Exception, so linkage errors are absorbed as well.
        // dispatch never throws to its callers.
        try {
            UnityPlayer.UnitySendMessage(GAME_OBJECT, UNIFIED_CALLBACK, payload.toString());
        } catch (Throwable t) {
            // Unity runtime 不存在时打 warning，但不阻塞。
            Log.w(TAG, "UnitySendMessage failed (Unity runtime absent?): " + t.getMessage());
        }
    }
}
