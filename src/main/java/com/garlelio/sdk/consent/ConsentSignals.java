/*
 * Yields the eleven purpose-consent flags as '0'/'1' text, taken from a ready bit string or from
 * an encoded core string.
 */
package com.garlelio.sdk.consent;

/** Extracts the IAB TCF purpose consents as a bit string. */
public final class ConsentSignals {
    private static final String BASE64 =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

    private ConsentSignals() {}

    /** In the TCF v2 core string the purpose consents span bits 152-162. */
    public static String purposeConsents(String purposeBits, String tcString) {
        if (purposeBits != null && purposeBits.matches("[01]{11,}")) return purposeBits.substring(0, 11);
        // Bits 152–162 sit in characters 25–27, hence the 28-character minimum.
        if (tcString == null || !tcString.startsWith("C") || tcString.length() < 28) return "";
        StringBuilder out = new StringBuilder(11);
        for (int bit = 152; bit < 163; bit++) {
            int value = BASE64.indexOf(tcString.charAt(bit / 6));
            if (value < 0) return "";
            // For bit 152, character 25 is read with a shift of 5-2=3, which takes the
            // third-highest of its six bits.
            out.append((value >> (5 - bit % 6)) & 1);
        }
        return out.toString();
    }
}
