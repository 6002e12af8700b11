/*
 * Routes the SDK's WeChat share result to whichever ShareCallback LoginPayImpl holds in
 * mCurrentShareCallback when the result arrives.
 */
package com.alritra.sdk.sdk_inter_login_impl;

import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.sdk.sdk_inter_layer.interfaces.ShareCallback;

/** Hands a WeChat share result to the share in progress: 0 success, -2 cancel, else failure. */
public class ShareWeixinCallback implements SDKCallBack.Weixin {
    private final LoginPayImpl impl;

    public ShareWeixinCallback(LoginPayImpl impl) {
        this.impl = impl;
    }

    @Override
    public void callback(int code, String msg) {
        // The field is read once into a local, so the null check and the call use the same
        // callback even if the field changes meanwhile.
        ShareCallback callback = impl.mCurrentShareCallback;
        // With no share in progress, the result is dropped.
        if (callback == null) {
            return;
        }
        if (code == 0) {
            callback.onShareSucc();
        } else if (code == -2) {
            callback.onShareCancel();
        } else {
            callback.onShareFail(msg);
        }
    }
}
