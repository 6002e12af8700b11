package com.google.android.play.agesignals;

/** Stand-in for the Play Age Signals API's request (no options are used). */
public class AgeSignalsRequest {
    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        public AgeSignalsRequest build() {
            return new AgeSignalsRequest();
        }
    }
}
