/*
 * Real-name certification calls. The outcome of each survey or reSurvey request comes back once
 * through its Result, while changes to the certification info go to the SurveyInfoChanged
 * listener. getSurveyInfo returns the info directly as a string.
 */
package com.alritra.sdk.sdk_inter_layer.interfaces;

import android.app.Activity;

import com.alritra.sdk.sdk_inter_layer.params.InitParams;

/**
 * Real-name certification ("survey") module.
 */
public interface SurveyInterface {
    void init(InitParams initParams, Activity activity);

    void setSurveyInfoChangedListener(SurveyInfoChanged surveyInfoChanged);

    void setUserInfo(String userId, String jwtToken);

    void survey(String citizenId, String citizenName, Result result);

    void reSurvey(String oldCitizenId, String oldCitizenName, String citizenId, String citizenName, Result result);

    void refreshSurveyInfo();

    String getSurveyInfo();

    /**
     * Told when the certification info changes.
     */
    interface SurveyInfoChanged {
        void onSurveyInfoChanged(String info);
    }

    /**
     * Result of one certification request.
     */
    interface Result {
        void onResult(int code, String msg);
    }
}
