package com.garlelio.sdk.consent;

/** Consent state; value is the stored and reported form. */
public enum ConsentStatus {
    UNKNOWN("unknown"),
    REQUIRED("required"),
    NOT_REQUIRED("not_required"),
    OBTAINED("obtained"),
    PENDING("pending"),
    NOT_OBTAINED("not_obtained");

    public final String value;

    ConsentStatus(String value) {
        this.value = value;
    }

    /** The status with this value; anything else is UNKNOWN. */
    public static ConsentStatus fromString(String value) {
        for (ConsentStatus status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
