package com.garlelio.sdk.ad;

/** Ad value classification. */
public enum AdValueTag {
    /** The per-user baseline is not ready or persistence is unavailable. */
    UNKNOWN,
    /** Current eCPM is below the medium boundary. */
    LOW,
    /** Current eCPM reaches the medium boundary but is below the high boundary. */
    MEDIUM,
    /** Current eCPM is at least the high multiplier times baseline. */
    HIGH,
}
