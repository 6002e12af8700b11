package com.alritra.gamesdk.api;

import android.os.Bundle;

import java.util.HashMap;

/**
 * Results the game SDK hands back: code 0 is success everywhere. The nested interfaces are the
 * callback shapes of the SDK's calls.
 */
public interface SDKCallBack<T> {
    void call(int code, T data, String errorMsg);

    interface Base {
        void callback(int code);
    }

    interface Base1 {
        void callback(int code, String msg);
    }

    /** Login result; on code 0 msg is the login JSON {"result":{...}}. */
    interface Login {
        void callback(int code, String msg);
    }

    /**
     * A logout's result: byUser for the player's own logout, else one the SDK made itself
     * (e.g. when the server no longer accepts the session's token).
     */
    interface Logout {
        void onLogout(int code, String msg, boolean byUser);
    }

    /** Channel (sns) login result; returning 18 hands a failure on to LoginManager as well. */
    interface Sns {
        int callback(int code, String msg);
    }

    interface Extend {
        void callback(int code, String msg);
    }

    interface Pay {
        void callback(int code, String msg);
    }

    /** Outcome of an exit request. */
    interface Exit {
        void onNoExitConfirmUI();
    }

    /** WeChat share result: 0 success, -2 cancelled by the user, else failure. */
    interface Weixin {
        void callback(int code, String msg);
    }

    /** Takes over channel logins from the SDK's own server request when registered. */
    interface SnsCallbackHook {
        void snsLogin(String snsName, String token, HashMap<String, String> extraInfo, Bundle extras, Sns listener);
    }

    /** Device ids, each reported through its own method as it becomes known. */
    interface DeviceInfo {
        void onGoogleId(String googleId);

        void onFingerPointId(String fingerPointId);

        void onOriginalDeviceID(String deviceId);

        void onOaid(String oaid);
    }

    /** Device fingerprint: on code 0 data is {"sdk_f1", "sdk_yidun_device_id"}. */
    interface FingerPointInfo {
        void onFingerPointInfo(int code, String data, String msg);
    }
}
