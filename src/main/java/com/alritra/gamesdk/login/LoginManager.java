package com.alritra.gamesdk.login;

/** The SDK's login state; the login flows record each login's channel type here. */
public class LoginManager {
    private static final LoginManager sIns = new LoginManager();
    private String lastLoginType = "";

    public static LoginManager getInstance() {
        return sIns;
    }

    /** The channel type of the latest login, e.g. "tyGuest" or "hwGoogle"; "" before any. */
    public String getLastLoginType() {
        return lastLoginType;
    }
}
