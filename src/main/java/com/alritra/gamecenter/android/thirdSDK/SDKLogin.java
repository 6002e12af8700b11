package com.alritra.gamecenter.android.thirdSDK;

import com.alritra.gamesdk.event.data.LoginEventData;

/** A login channel: its result goes to LoginManager (loginByToken, parseLoginResult, loginFailed). */
public interface SDKLogin extends SDK {
    void switchLogin(LoginEventData.Login login);

    void login(LoginEventData.Login login);
}
