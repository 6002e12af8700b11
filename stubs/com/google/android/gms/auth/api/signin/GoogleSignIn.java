package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;

/** Stand-in for Google sign-in's GoogleSignIn: the client, and the account signed in to this app. */
public final class GoogleSignIn {
    static GoogleSignInAccount sSignedIn;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    /** Null when nobody is signed in (or after signOut). */
    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return sSignedIn;
    }
}
