/*
 * Answers yes or no for one purchase: the constructor keeps Play's purchase JSON and its
 * signature, and doVerify reads the key from the app's manifest on each call, so nothing about the
 * key is kept between checks.
 */
package com.alritra.gamecenter.android.third.hwgoogleplay;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.util.SDKLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks Play's signature of a purchase (SHA1withRSA over its JSON) with the app's Play licence
 * key: the base64 public key of the manifest meta-data ty_google_play_license_key. Without that
 * key no purchase passes.
 */
public class PurchaseVerifier {
    private static final String LICENSE_KEY = "ty_google_play_license_key";
    /**
     * The exact text Play signed; verification runs over its UTF-8 bytes, so any change to it,
     * even in whitespace, makes the check fail.
     */
    private final String originalJson;
    /**
     * Base64 of the signature bytes, decoded with the default alphabet.
     */
    private final String signature;

    public PurchaseVerifier(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public boolean doVerify() {
        try {
            Context context = SDKWrapper.getInstance().getContext();
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A manifest with no meta-data at all gives a null bundle, which is treated like a
            // missing key.
            String key = meta == null ? null : meta.getString(LICENSE_KEY);
            // An empty key, JSON or signature returns false before any crypto runs.
            if (TextUtils.isEmpty(key) || TextUtils.isEmpty(originalJson) || TextUtils.isEmpty(signature)) {
                SDKLog.e("doVerify: no licence key, purchase or signature");
                return false;
            }
            // The decoded key must be an X.509 SubjectPublicKeyInfo; a malformed one throws and
            // lands in the catch, which returns false.
            PublicKey publicKey = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(publicKey);
            verifier.update(originalJson.getBytes(StandardCharsets.UTF_8));
            // A signature that does not match gives false, and base64 that cannot be decoded
            // throws, which also ends in false.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            // Every exception, from the package lookup to the crypto, is logged and counted as a
            // failed check.
            SDKLog.e("doVerify failed", e);
            return false;
        }
    }
}
