package com.alritra.gamesdk.api.v2;

import android.text.TextUtils;

import com.alritra.gamesdk.api.SDKAPI;
import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.login.LocalDataManager;
import com.alritra.gamesdk.login.model.data.LocalLoginDataWrapper;

/** The game center's own entry points: a login it chooses itself, and exit. */
public class GameCenterApi {
    private static final GameCenterApi sIns = new GameCenterApi();

    public static GameCenterApi getInstance() {
        return sIns;
    }

    /**
     * The SDK's choice: the latest account saved on this device with its token, else the
     * device's guest (the login channel that asks the player nothing).
     */
    public void login(LoginParam param, SDKCallBack.Login callback) {
        LocalLoginDataWrapper last = LocalDataManager.getIns().getLastLoginInfo();
        if (last != null && !TextUtils.isEmpty(last.getToken())) {
            SDKAPI.getIns().loginByToken(last.getToken(), callback);
        } else {
            SDKAPI.getIns().loginByType("hwGuest", callback);
        }
    }

    /** No channel of this build (Google sign-in, guest, Google Play) brings an exit dialog. */
    public void exitGame(ExitParam param, SDKCallBack.Exit callback) {
        callback.onNoExitConfirmUI();
    }
}
