package com.alritra.gamesdk.api;

import com.alritra.gamesdk.data.IsolationLocalKVReader;
import com.alritra.gamesdk.login.UserSourceHelper;

/** Tells how a uid logged in on this device, e.g. "tyGuest"; "" when unknown. */
public class LightModeHelper {
    private static final LightModeHelper sIns = new LightModeHelper();

    public static LightModeHelper getInstance() {
        return sIns;
    }

    public String getTyUidSource(String uid) {
        return new IsolationLocalKVReader(UserSourceHelper.STORE).read(uid);
    }
}
