/*
 * Drives Google sign-in for the game's login. onActivityCreate must run first to build the client
 * from the activity; login then opens the sign-in screen, and the host must pass activity results
 * to onActivityResult, which ignores all but the pending request. One pending login is tracked in
 * mLogin and cleared before its result is handled. Start, success and failure go to
 * HwGoogleGAUtil, and each failure also goes to LoginManager.
 */
package com.alritra.gamecenter.android.third;

import android.app.Activity;
import android.os.Bundle;

import com.alritra.gamecenter.android.third.hwgoogle.HwGoogleGAUtil;
import com.alritra.gamecenter.android.thirdSDK.manager.ThirdSDKManager;
import com.alritra.gamesdk.android.SDKSnsLogin;
import com.alritra.gamesdk.event.data.GameEventData;
import com.alritra.gamesdk.event.data.LoginEventData;
import com.alritra.gamesdk.login.LoginManager;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;

/**
 * Google sign-in ("hwGoogle"): the sign-in screen, then the account logs in on the game server
 * (SDKSnsLogin, snsId "google:<account id>" with its id token for the server client id of the
 * setting ty_google_server_client_id). A cancelled sign-in fails with 5, another with -1.
 */
public class HwGoogle {
    /**
     * Request code of the sign-in screen; onActivityResult drops results with any other code.
     */
    private static final int RC_SIGN_IN = 9001;
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED. */
    private static final int SIGN_IN_CANCELLED = 12501;
    private Activity mActivity;
    private GoogleSignInClient mClient;
    /**
     * The login waiting for the sign-in screen; a second login before the result replaces it, so
     * only the latest gets an answer.
     */
    private LoginEventData.Login mLogin;

    public void onActivityCreate(Activity activity) {
        mActivity = activity;
        // Asking for the id token with the server client id is what lets account.getIdToken return
        // a token later; email is asked for too.
        GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(ThirdSDKManager.getString("ty_google_server_client_id"))
                .requestEmail()
                .build();
        mClient = GoogleSignIn.getClient(activity, options);
    }

    public void login(LoginEventData.Login login) {
        HwGoogleGAUtil.reportLoginStart(login);
        // mClient stays null until onActivityCreate has run, and until then each login fails at
        // once with -1.
        if (mClient == null) {
            failed(login, -1, "Google sign-in has no activity");
            return;
        }
        mLogin = login;
        mActivity.startActivityForResult(mClient.getSignInIntent(), RC_SIGN_IN);
    }

    public void logoutAccount() {
        if (mClient != null) {
            mClient.signOut();
        }
    }

    public void onActivityResult(GameEventData.ActivityResult result) {
        if (result.requestCode != RC_SIGN_IN || mLogin == null) {
            return;
        }
        LoginEventData.Login login = mLogin;
        // Cleared before the result is read, so a second result with the same code does nothing.
        mLogin = null;
        GoogleSignInResult signIn = Auth.GoogleSignInApi.getSignInResultFromIntent(result.data);
        if (!signIn.isSuccess()) {
            int status = signIn.getStatus().getStatusCode();
            // Status 12501 becomes 5; any other failing status, e.g. a network error, becomes -1,
            // with the raw status kept in the message.
            failed(login, status == SIGN_IN_CANCELLED ? 5 : -1, "Google sign-in failed: " + status);
            return;
        }
        GoogleSignInAccount account = signIn.getSignInAccount();
        // Success is reported with whether an id token came back; the server login goes ahead
        // either way, with a null token if none.
        HwGoogleGAUtil.reportLoginSuc(login, account.getIdToken() != null);
        SDKSnsLogin.getIns().snsLogin("google:" + account.getId(), account.getIdToken(), new Bundle(), null, login);
    }

    private static void failed(LoginEventData.Login login, int code, String msg) {
        HwGoogleGAUtil.reportLoginFail(login, msg);
        LoginManager.getInstance().loginFailed(code, msg, login);
    }
}
