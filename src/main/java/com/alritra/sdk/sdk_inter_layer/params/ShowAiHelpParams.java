package com.alritra.sdk.sdk_inter_layer.params;

/**
 * Arguments for opening AIHelp, parsed with Gson.
 */
public class ShowAiHelpParams {
    public String entranceId;
    public String welcomeMsg;
}
