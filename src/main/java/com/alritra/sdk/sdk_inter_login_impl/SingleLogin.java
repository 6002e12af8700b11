package com.alritra.sdk.sdk_inter_login_impl;

import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.api.SDKCallBacks;
import com.alritra.sdk.sdk_inter_layer.interfaces.LoginCallback;
import com.alritra.sdk.sdk_inter_layer.interfaces.LogoutCallback;

import org.json.JSONObject;

/**
 * The one login callback LoginPayImpl hands the SDK: the result goes to the login call in
 * progress, and a successful login's token is saved for silent login. It is also the SDK's logout
 * listener: the player's logouts answer the logout call, the SDK's own go to "AutoLogoutResult".
 */
public class SingleLogin implements SDKCallBack.Login, SDKCallBack.Logout {
    private final LoginPayImpl impl;

    public SingleLogin(LoginPayImpl impl) {
        this.impl = impl;
        SDKCallBacks.getIns().setLogoutCallBack(this);
    }

    @Override
    public void callback(int code, String msg) {
        LoginCallback callback = impl.mCurrentLoginCallback;
        if (code == 0) {
            JSONObject result = null;
            try {
                result = new JSONObject(msg).optJSONObject("result");
            } catch (Exception ignored) {
            }
            if (result != null && !result.optString("token").isEmpty()) {
                impl.saveToken(result.optString("token"));
            }
            if (callback != null) {
                callback.onSucc(code, msg);
            }
        } else if (callback != null) {
            callback.onFail(code, msg);
        }
    }

    /** An SDK logout also forgets the saved token, as the player's logout does. */
    @Override
    public void onLogout(int code, String msg, boolean byUser) {
        if (!byUser) {
            impl.saveToken("");
        }
        LogoutCallback callback = byUser ? impl.mLogoutCallback : impl.mInitAutoLogoutCallback;
        if (callback == null) {
            return;
        }
        if (code == 0) {
            callback.onSucc(code, msg);
        } else {
            callback.onFail(code, msg);
        }
    }
}
