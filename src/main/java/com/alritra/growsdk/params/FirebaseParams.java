package com.alritra.growsdk.params;

import com.alritra.pushbase.params.PushChannelParams;

/** The Firebase channel's setting: its project id, sent with the token report. */
public class FirebaseParams extends PushChannelParams {
    private final String firebaseProjectId;

    public FirebaseParams(String firebaseProjectId) {
        this.firebaseProjectId = firebaseProjectId;
    }

    public String getFirebaseProjectId() {
        return firebaseProjectId;
    }
}
