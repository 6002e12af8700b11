package com.alritra.gamesdk.login;

import android.text.TextUtils;

import com.alritra.gamesdk.api.LightModeHelper;
import com.alritra.gamesdk.data.IsolationLocalKVReader;

/**
 * Remembers how each uid logged in on this device (its login type). A uid with no such record,
 * e.g. a bound account that never logged in here, is not listed among the local accounts.
 */
public final class UserSourceHelper {
    public static final String STORE = "userSource";

    private UserSourceHelper() {
    }

    public static boolean visible(String uid) {
        return !TextUtils.isEmpty(LightModeHelper.getInstance().getTyUidSource(uid));
    }

    public static IsolationLocalKVReader write(String uid, String loginType) {
        return new IsolationLocalKVReader(STORE).write(uid, loginType);
    }
}
