/*
 * Immutable report of a failed ad step: placement, numeric code and message, plus the mid and ad
 * unit id when they are known. The three-argument constructor leaves both of those null, and
 * toString then prints them as "null".
 */
package com.garlelio.sdk.ad.callback;

/** A failed load, show or banner step as the host sees it. */
public class AdError {
    public final String placement;
    public final int errorCode;
    public final String errorMessage;
    public final String mid;
    public final String adUnitId;

    public AdError(String placement, int errorCode, String errorMessage) {
        // Delegates so that every field is assigned in one place.
        this(placement, errorCode, errorMessage, null, null);
    }

    public AdError(String placement, int errorCode, String errorMessage, String mid, String adUnitId) {
        this.placement = placement;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.mid = mid;
        this.adUnitId = adUnitId;
    }

    @Override
    public String toString() {
        return "AdError{code=" + errorCode + ", message=" + errorMessage + ", placement=" + placement
                + ", mid=" + mid + ", adUnitId=" + adUnitId + "}";
    }
}
