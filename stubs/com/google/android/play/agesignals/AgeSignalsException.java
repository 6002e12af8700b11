package com.google.android.play.agesignals;

/** Stand-in for the Play Age Signals API's failure, with its error code (e.g. -3 network error). */
public class AgeSignalsException extends Exception {
    private final int errorCode;

    AgeSignalsException(int errorCode) {
        super("Age Signals API error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
