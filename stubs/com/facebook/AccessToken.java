package com.facebook;

import android.text.TextUtils;

/**
 * Stand-in for the Facebook SDK's AccessToken: the Facebook account signed in on the device,
 * "id:name" from FacebookSdk's setting standin.facebook.user / standin_facebook_user; none when
 * that is empty.
 */
public class AccessToken {
    private final String userId;

    private AccessToken(String userId) {
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        String user = FacebookSdk.setting("standin.facebook.user", "standin_facebook_user");
        return TextUtils.isEmpty(user) ? null : new AccessToken(user.split(":")[0]);
    }

    public String getUserId() {
        return userId;
    }
}
