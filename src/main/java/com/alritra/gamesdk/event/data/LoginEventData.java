package com.alritra.gamesdk.event.data;

import android.content.Context;
import android.os.Bundle;

import com.alritra.gamesdk.api.SDKCallBack;

import java.util.HashMap;

/** What a login (or a channel command) carries through the channel SDKs. */
public final class LoginEventData {
    private LoginEventData() {
    }

    public static class Login {
        /** The channel type, e.g. "hwGuest", "hwGoogle". */
        public String sdkName;
        /** Tracking values (sdk_login_track_id, sdk_interface_type) and request extras. */
        public HashMap<String, String> extras = new HashMap<>();
        public Context context;
        /** Who hears the login's result. */
        public SDKCallBack.Login callback;
        /** A channel command (thirdExtend) and who hears its answer. */
        public String thirdExtendInfo;
        public SDKCallBack.Extend extend;
    }

    /** A channel login that stops at the channel's account: it is handed back, not logged in. */
    public abstract static class SDKDirectlyLogin extends Login {
        public abstract void onGetSnsIdSuc(String snsName, String token, Bundle extras, SDKCallBack.Sns listener);

        /** The channel failed; code 5: the user cancelled. */
        public abstract void onGetSnsIdFail(int code, String msg);
    }
}
