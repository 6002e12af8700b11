package com.alritra.sdk.sdk_inter_login_impl;

import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.sdk.sdk_inter_layer.interfaces.LoginCallback;

import org.json.JSONObject;

/**
 * The one login callback LoginPayImpl hands the SDK: the result goes to the login call in
 * progress, and a successful login's token is saved for silent login.
 */
public class SingleLogin implements SDKCallBack.Login {
    private final LoginPayImpl impl;

    public SingleLogin(LoginPayImpl impl) {
        this.impl = impl;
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
}
