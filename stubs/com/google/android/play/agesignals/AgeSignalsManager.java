package com.google.android.play.agesignals;

import com.google.android.gms.tasks.Task;

/** Stand-in for the Play Age Signals API's manager (AgeSignalsManagerFactory). */
public interface AgeSignalsManager {
    Task<AgeSignalsResult> checkAgeSignals(AgeSignalsRequest request);
}
