package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google sign-in's GoogleSignInApi: the result the sign-in screen returned; its
 * account is then the one signed in to this app.
 */
public class GoogleSignInApi {
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null) {
            return new GoogleSignInResult(null, new Status(GoogleSignInResult.CANCELLED));
        }
        int status = data.getIntExtra("status", GoogleSignInResult.CANCELLED);
        GoogleSignInAccount account = status != 0 ? null
                : new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("email"), data.getStringExtra("idToken"));
        if (account != null) {
            GoogleSignIn.sSignedIn = account;
        }
        return new GoogleSignInResult(account, new Status(status));
    }
}
