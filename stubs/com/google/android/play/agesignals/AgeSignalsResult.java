package com.google.android.play.agesignals;

/** Stand-in for the Play Age Signals API's result: the status (0 verified adult, 1 supervised, 2 approval pending, 3 approval denied, 4 unknown) and age range. */
public class AgeSignalsResult {
    private final Integer userStatus;
    private final Integer ageLower;
    private final Integer ageUpper;
    private final String installId;

    AgeSignalsResult(Integer userStatus, Integer ageLower, Integer ageUpper, String installId) {
        this.userStatus = userStatus;
        this.ageLower = ageLower;
        this.ageUpper = ageUpper;
        this.installId = installId;
    }

    public Integer userStatus() {
        return userStatus;
    }

    public Integer ageLower() {
        return ageLower;
    }

    public Integer ageUpper() {
        return ageUpper;
    }

    public String installId() {
        return installId;
    }
}
