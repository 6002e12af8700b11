package com.alritra.gamesdk.util;

import com.alritra.component.device.DeviceInfo;
import com.alritra.gamesdk.api.SDKWrapper;

/** The device's install uuid (kept by the device component across launches). */
public final class CMacAddr2 {
    private static final CMacAddr2 sIns = new CMacAddr2();

    public static CMacAddr2 getins() {
        return sIns;
    }

    public String getUuid() {
        DeviceInfo.getInstance().init(SDKWrapper.getInstance().getContext());
        return DeviceInfo.getInstance().getLocalUUID();
    }

    /** The uuid is made at once here: it waits on no advertising id. */
    public boolean isUuidReady() {
        return true;
    }
}
