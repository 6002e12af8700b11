package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;

/**
 * Stand-in for Google sign-in's GoogleSignInClient. signOut's Task is left out (void): the app's
 * code does not read it.
 */
public class GoogleSignInClient {
    private final Activity activity;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Activity activity, GoogleSignInOptions options) {
        this.activity = activity;
        this.options = options;
    }

    /** Opens the sign-in screen (SignInHubActivity); start it for a result. */
    public Intent getSignInIntent() {
        return new Intent(activity, SignInHubActivity.class)
                .putExtra("serverClientId", options.serverClientId)
                .putExtra("requestEmail", options.email);
    }

    public void signOut() {
        if (GoogleSignIn.sSignedIn != null) {
            System.out.println("google sign-in: " + GoogleSignIn.sSignedIn.getEmail() + " signed out");
        }
        GoogleSignIn.sSignedIn = null;
    }
}
