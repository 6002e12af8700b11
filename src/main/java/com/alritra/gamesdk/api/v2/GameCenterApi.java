package com.alritra.gamesdk.api.v2;

import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.util.SDKLog;

/** The game center's own entry points: a login it chooses itself, and exit. */
public class GameCenterApi {
    private static final GameCenterApi sIns = new GameCenterApi();

    public static GameCenterApi getInstance() {
        return sIns;
    }

    public void login(LoginParam param, SDKCallBack.Login callback) {
        SDKLog.e("GameCenterApi.login: no login flow in this build");
        callback.callback(-1, "login is not available");
    }

    /** No channel of this build (Google sign-in, guest, Google Play) brings an exit dialog. */
    public void exitGame(ExitParam param, SDKCallBack.Exit callback) {
        callback.onNoExitConfirmUI();
    }
}
