package com.google.android.gms.auth.api.signin;

/** Stand-in for Google sign-in's GoogleSignInAccount: the account's id, email and id token. */
public class GoogleSignInAccount {
    private final String id;
    private final String email;
    private final String idToken;

    GoogleSignInAccount(String id, String email, String idToken) {
        this.id = id;
        this.email = email;
        this.idToken = idToken;
    }

    public String getId() {
        return id;
    }

    public String getEmail() {
        return email;
    }

    /** Null unless the sign-in asked for one (GoogleSignInOptions.Builder.requestIdToken). */
    public String getIdToken() {
        return idToken;
    }
}
