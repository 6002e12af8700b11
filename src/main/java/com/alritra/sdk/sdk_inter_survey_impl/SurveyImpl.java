package com.alritra.sdk.sdk_inter_survey_impl;

import android.app.Activity;
import android.os.Bundle;

import com.alritra.gamesdk.android.TyTransformer;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.data.ApiHelper;
import com.alritra.gamesdk.data.ApiResult;
import com.alritra.gamesdk.login.model.data.LoginInfo;
import com.alritra.sdk.sdk_inter_layer.interfaces.SurveyInterface;
import com.alritra.sdk.sdk_inter_layer.params.InitParams;

import org.json.JSONObject;

/**
 * Real-name certification on the game SDK server: the user's citizen id and name go to
 * CERTIFICATION, and the certification info the server answers is kept; the listener hears each
 * change of it. Results come on the main thread.
 */
public class SurveyImpl implements SurveyInterface {
    public static final String CERTIFICATION = "open/v3/user/certification";
    private SurveyInfoChanged mListener;
    private String mUserId;
    private String mJwtToken;
    private volatile String mInfo = "";

    @Override
    public void init(InitParams initParams, Activity activity) {
    }

    @Override
    public void setSurveyInfoChangedListener(SurveyInfoChanged surveyInfoChanged) {
        mListener = surveyInfoChanged;
    }

    /** The user to certify; until it is set, the game SDK's logged-in user. */
    @Override
    public void setUserInfo(String userId, String jwtToken) {
        mUserId = userId;
        mJwtToken = jwtToken;
    }

    @Override
    public void survey(String citizenId, String citizenName, Result result) {
        request(result, "citizenId", citizenId, "citizenName", citizenName);
    }

    @Override
    public void reSurvey(String oldCitizenId, String oldCitizenName, String citizenId, String citizenName, Result result) {
        request(result, "oldCitizenId", oldCitizenId, "oldCitizenName", oldCitizenName,
                "citizenId", citizenId, "citizenName", citizenName);
    }

    @Override
    public void refreshSurveyInfo() {
        request(null);
    }

    /** The kept info, "" until the server has answered one. */
    @Override
    public String getSurveyInfo() {
        return mInfo;
    }

    /** Posts the user and keyValues; a success's info is kept, and result (if any) hears (code, info). */
    private void request(final Result result, String... keyValues) {
        LoginInfo login = SDKWrapper.getInstance().getLoginInfo();
        Bundle b = new Bundle();
        b.putString("userId", mUserId != null ? mUserId : SDKWrapper.getInstance().getUid());
        b.putString("jwttoken", mJwtToken != null ? mJwtToken : login != null ? login.jwttoken : null);
        for (int i = 0; i < keyValues.length; i += 2) {
            b.putString(keyValues[i], keyValues[i + 1]);
        }
        ApiHelper.getInstance().post(SDKWrapper.getInstance().getServer() + CERTIFICATION, b, true, null)
                .compose(TyTransformer.<JSONObject>getJsonTransformer(false))
                .subscribe(json -> {
                    ApiResult answer = new ApiResult().parse(json);
                    if (answer.getCode() == 0 && !answer.getInfo().equals(mInfo)) {
                        mInfo = answer.getInfo();
                        if (mListener != null) {
                            mListener.onSurveyInfoChanged(mInfo);
                        }
                    }
                    if (result != null) {
                        result.onResult(answer.getCode(), answer.getInfo());
                    }
                }, e -> {
                    if (result != null) {
                        result.onResult(-1, String.valueOf(e.getMessage()));
                    }
                });
    }
}
