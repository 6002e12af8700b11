package com.alritra.sdk.sdk_inter_layer;

import com.alritra.sdk.sdk_inter_layer.interfaces.SDKStartup;
import com.alritra.sdk.sdk_inter_survey_impl.SurveyImpl;

/** The real-name certification module's entry point: ServerManager loads it by name. */
public class SurveyStartup implements SDKStartup {
    @Override
    public void onStart() {
        ServerManager.getIns().registerInterface(new SurveyImpl());
    }
}
