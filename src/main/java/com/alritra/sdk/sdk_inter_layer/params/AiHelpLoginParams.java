package com.alritra.sdk.sdk_inter_layer.params;

/**
 * The user shown to AIHelp, parsed with Gson.
 */
public class AiHelpLoginParams {
    public String userId;
    public String userName;
    public String customData;
    public String tag;
    public String serverId;
    public boolean isEnterpriseAuth;
}
