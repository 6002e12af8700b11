package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

/** Stand-in for Google sign-in's GoogleSignInResult: the account, or why there is none. */
public class GoogleSignInResult {
    /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED. */
    static final int CANCELLED = 12501;
    private final GoogleSignInAccount account;
    private final Status status;

    GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    /**
     * Judged by the account here; the real result asks its status.
     */
    public boolean isSuccess() {
        return account != null;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }

    public Status getStatus() {
        return status;
    }
}
