package com.alritra.sdk.sdk_inter_layer.params;

/**
 * Init arguments from Unity, parsed with Gson; field names are the JSON keys.
 */
public class InitParams {
    public String serverURL;
    public String[] serverURLs;
    public AiHelp aihelp;

    public static class AiHelp {
        public boolean isInChinaMainland;
        public boolean isInIndia;
    }
}
