package com.calrivik.log.manager;

import android.content.Context;

import com.calrivik.log.logapi.IGASDK;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Knows every GA instance the factories made and the application context they run in. */
public class GASDKManager {
    private static final GASDKManager sIns = new GASDKManager();
    private final List<IGASDK> mInstances = new CopyOnWriteArrayList<>();
    private volatile Context mContext;

    public static GASDKManager getInstance() {
        return sIns;
    }

    public void register(IGASDK sdk, Context context) {
        mInstances.add(sdk);
        if (context != null) {
            mContext = context.getApplicationContext();
        }
    }

    /** The user accepted the privacy policy: every instance sends real device ids from now on. */
    public void acceptPrivacy() {
        for (IGASDK sdk : mInstances) {
            sdk.userAgreePrivacy();
        }
    }

    public Context getContext() {
        return mContext;
    }
}
