/*
 * The manager is built once in onApplicationCreate, and each accepted command makes a fresh
 * request whose task completes on its own. The listener is called once per accepted command, with
 * 0 and the signal JSON or with a non-zero code.
 */
package com.alritra.gamecenter.android.thirdSDK;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.alritra.gamecenter.android.thirdSDK.manager.ExtendSDKs;
import com.alritra.gamesdk.event.data.LoginEventData;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's age signal from Google Play (Play Age Signals API): registered under "googleAge"
 * with ExtendSDKs, it answers {"action":"action_get_google_age"} with
 * {"userStatus","ageLower","ageUpper","installId"} (absent when Play gives none), or with the
 * API's error code.
 */
public class GoogleAgeSDK implements SDK, SDKExtend {
    /**
     * Set in onApplicationCreate; command relies on it already being set.
     */
    private AgeSignalsManager manager;

    @Override
    public void onApplicationCreate(Application application) {
        manager = AgeSignalsManagerFactory.create(application);
        ExtendSDKs.get().regist("googleAge", this);
    }

    @Override
    public void command(final LoginEventData.Login login) {
        // Only a JSON command with this action and a listener is served; SDKExtend.action gives ""
        // for plain words.
        if (!"action_get_google_age".equals(SDKExtend.action(login)) || login.extend == null) {
            return;
        }
        manager.checkAgeSignals(AgeSignalsRequest.builder().build()).addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Exception e = task.getException();
                // Play's own error code is passed through; any other exception gives -1.
                login.extend.callback(e instanceof AgeSignalsException ? ((AgeSignalsException) e).getErrorCode() : -1,
                        String.valueOf(e.getMessage()));
                return;
            }
            AgeSignalsResult result = task.getResult();
            try {
                // JSONObject.put removes a key whose value is null, which is how fields Play does
                // not give are left out.
                login.extend.callback(0, new JSONObject().put("userStatus", result.userStatus())
                        .put("ageLower", result.ageLower()).put("ageUpper", result.ageUpper())
                        .put("installId", result.installId()).toString());
            } catch (JSONException e) {
                // If building the JSON throws, the listener gets -1 and the exception's message
                // instead.
                login.extend.callback(-1, e.getMessage());
            }
        });
    }

    @Override
    public void onAttachBaseContext(Context base, Application application) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onActivityCreate(Activity activity) {
    }
}
