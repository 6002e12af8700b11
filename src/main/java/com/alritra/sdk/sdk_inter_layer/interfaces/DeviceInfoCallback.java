package com.alritra.sdk.sdk_inter_layer.interfaces;

/**
 * Receives the device ids one at a time, each through its own method.
 */
public interface DeviceInfoCallback {
    void onGADeviceId(String gaDeviceId);

    void onOaid(String oaid);

    void onGoogleId(String googleId);

    void onFingerPointId(String fingerPointId);
}
