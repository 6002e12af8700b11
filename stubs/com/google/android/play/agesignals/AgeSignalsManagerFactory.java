package com.google.android.play.agesignals;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the Play Age Signals API's factory. Its manager answers the device's Play account
 * signal: the system property standin.age, else the setting standin_age_signal, e.g. "VERIFIED",
 * "SUPERVISED 13-15", "SUPERVISED_APPROVAL_PENDING 13-15", "UNKNOWN", or "error -3" (the API
 * fails with that code). A supervised account carries an install id, kept in preferences.
 */
public final class AgeSignalsManagerFactory {
    private static final String[] STATUSES = {"VERIFIED", "SUPERVISED", "SUPERVISED_APPROVAL_PENDING",
            "SUPERVISED_APPROVAL_DENIED", "UNKNOWN"};

    private AgeSignalsManagerFactory() {
    }

    public static AgeSignalsManager create(Context context) {
        Context app = context.getApplicationContext();
        return request -> {
            int id = app.getResources().getIdentifier("standin_age_signal", "string", app.getPackageName());
            String[] signal = System.getProperty("standin.age", id == 0 ? "UNKNOWN" : app.getString(id)).trim().split("\\s+");
            if (signal[0].equals("error")) {
                return new Task<>(null, new AgeSignalsException(Integer.parseInt(signal[1])));
            }
            int status = Arrays.asList(STATUSES).indexOf(signal[0]);
            Integer lower = status == 0 ? Integer.valueOf(18) : null;
            Integer upper = null;
            if (signal.length > 1) {
                String[] range = signal[1].split("-");
                lower = Integer.valueOf(range[0]);
                upper = range.length > 1 ? Integer.valueOf(range[1]) : null;
            }
            String installId = null;
            if (status >= 1 && status <= 3) {
                SharedPreferences sp = app.getSharedPreferences("play-age-signals", Context.MODE_PRIVATE);
                installId = sp.getString("install_id", null);
                if (installId == null) {
                    installId = UUID.randomUUID().toString();
                    sp.edit().putString("install_id", installId).apply();
                }
            }
            return new Task<>(new AgeSignalsResult(status < 0 ? null : status, lower, upper, installId), null);
        };
    }
}
