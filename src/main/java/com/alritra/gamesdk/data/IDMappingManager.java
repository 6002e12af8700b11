package com.alritra.gamesdk.data;

import android.text.TextUtils;

import com.calrivik.log.logapi.IGASDK;

/** Keeps the device's Google advertising id and puts it on the SDK's analytics events. */
public class IDMappingManager {
    private static final IDMappingManager sIns = new IDMappingManager();
    private IGASDK gaSdk;
    private String googleId = "";

    public static IDMappingManager instance() {
        return sIns;
    }

    public synchronized void injectGAInstance(IGASDK gaSdk) {
        this.gaSdk = gaSdk;
        map();
    }

    public synchronized void setGoogleId(String googleId) {
        this.googleId = googleId == null ? "" : googleId;
        map();
    }

    /** "" until the device reports it. */
    public synchronized String getGoogleId() {
        return googleId;
    }

    private void map() {
        if (gaSdk != null && !TextUtils.isEmpty(googleId)) {
            gaSdk.addCommonParameter("google_id", googleId);
        }
    }
}
