package com.google.android.ump;

/** Stand-in for Google UMP's ConsentRequestParameters (no debug or age settings are used). */
public class ConsentRequestParameters {
    private ConsentRequestParameters() {
    }

    public static class Builder {
        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
