package com.alritra.gamesdk.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;

import com.alritra.component.device.DeviceInfo;
import com.alritra.gamesdk.api.SDKWrapper;

import java.security.MessageDigest;

/** Helpers for values the SDK sends: its DES coding and the app's signing certificate. */
public final class AlriTraUtil {
    private static final String DES_KEY = "com.alritra.game";
    /** What Android reports for the Wi-Fi MAC to apps since 6.0. */
    private static final String NO_MAC = "02:00:00:00:00:00";

    private AlriTraUtil() {
    }

    /** DES-codes text with the SDK's key; "" when it cannot. */
    public static String desEncodeString(String text) {
        try {
            return new DESPlus(DES_KEY).encrypt(text);
        } catch (Exception e) {
            SDKLog.e("desEncodeString failed", e);
            return "";
        }
    }

    /** Reverses desEncodeString; "" when the text is not its output. */
    public static String desDecodeString(String text) {
        try {
            return new DESPlus(DES_KEY).decrypt(text);
        } catch (Exception e) {
            SDKLog.e("desDecodeString failed", e);
            return "";
        }
    }

    /** SHA-1 of the app's first signing certificate in hex; "" when there is none. */
    @SuppressWarnings("deprecation")
    public static String getSignatureInfo() {
        try {
            Context context = SDKWrapper.getInstance().getContext();
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray())) {
                hex.append(String.format("%02X", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            SDKLog.e("getSignatureInfo failed", e);
            return "";
        }
    }

    /** The device's MAC, DES-coded; apps get Android's fixed stand-in MAC. */
    public static String getEncryptMac() {
        return desEncodeString(NO_MAC);
    }

    public static String getAndroidId() {
        Context context = SDKWrapper.getInstance().getContext();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /** Phone ids (IMEI, ICCID, IMSI) are closed to apps since Android 10: "". */
    public static String getIMEI() {
        return "";
    }

    public static String getIMEI1() {
        return "";
    }

    public static String getIMEI2() {
        return "";
    }

    public static String getICCID() {
        return "";
    }

    public static String getIMSI() {
        return "";
    }

    /** The device's maker, model, carrier and network, as attribution events carry them. */
    public static String getDeviceProducer() {
        return device().getPhoneMaker();
    }

    public static String getDeviceName() {
        return device().getPhoneModel();
    }

    public static String getPhoneType() {
        return device().getCarrier();
    }

    public static String getNetworkType() {
        return device().getNetworkType();
    }

    private static DeviceInfo device() {
        DeviceInfo.getInstance().init(SDKWrapper.getInstance().getContext());
        return DeviceInfo.getInstance();
    }
}
