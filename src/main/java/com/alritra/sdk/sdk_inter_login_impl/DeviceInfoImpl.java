package com.alritra.sdk.sdk_inter_login_impl;

import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.sdk.sdk_inter_layer.interfaces.DeviceInfoCallback;

/** Hands the SDK's device ids on; the SDK's own device id is the game's GA device id. */
public class DeviceInfoImpl implements SDKCallBack.DeviceInfo {
    private final DeviceInfoCallback callback;

    public DeviceInfoImpl(DeviceInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onGoogleId(String googleId) {
        callback.onGoogleId(googleId);
    }

    @Override
    public void onFingerPointId(String fingerPointId) {
        callback.onFingerPointId(fingerPointId);
    }

    @Override
    public void onOriginalDeviceID(String deviceId) {
        callback.onGADeviceId(deviceId);
    }

    @Override
    public void onOaid(String oaid) {
        callback.onOaid(oaid);
    }
}
