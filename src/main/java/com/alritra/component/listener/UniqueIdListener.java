package com.alritra.component.listener;

/**
 * Answers of DeviceUtils.getDeviceId: the device id, then whether a Google advertising id and an
 * OAID (a vendor's advertising id) were found.
 */
public interface UniqueIdListener {
    void onDeviceId(String deviceId);

    void onOAIDAvalid(boolean isAvalid, String oaid, String vendorName, String vendorVersion);

    void onGAID(boolean isAvalid, String gaid);
}
