package com.alritra.gamesdk.api.v2;

/** Which optional features this build's game center supports. */
public class GameCenterUtil {
    /** Login again with the token saved on the device. */
    public static final int FEATURE_SILENT_LOGIN = 0;
    private static final GameCenterUtil sIns = new GameCenterUtil();

    public static GameCenterUtil getIns() {
        return sIns;
    }

    public boolean isSupportFeature(int feature) {
        return feature == FEATURE_SILENT_LOGIN;
    }
}
