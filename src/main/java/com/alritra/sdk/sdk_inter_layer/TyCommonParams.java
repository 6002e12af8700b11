/*
 * Process-wide singleton that resolves SDK configuration values by name. It looks first at values
 * set at runtime through setProperties, then at string resources of the same name in the app's
 * package. Typed getters are layered over that lookup.
 */
package com.alritra.sdk.sdk_inter_layer;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;

public class TyCommonParams {
    private static final TyCommonParams sIns = new TyCommonParams();
    private final HashMap<String, String> mCacheProperties = new HashMap<>();

    private TyCommonParams() {
    }

    public static TyCommonParams getInstance() {
        return sIns;
    }

    private static String getString(Context ctx, String key) {
        return ctx.getString(getStringId(ctx, key));
    }

    private static int getStringId(Context ctx, String key) {
        return ctx.getResources().getIdentifier(key, "string", ctx.getPackageName());
    }

    public String getAppID() {
        return getProperties("alritra_appId", "");
    }

    public String getClientID() {
        return getProperties("alritra_clientId", "");
    }

    public String getCloudID() {
        return getProperties("alritra_cloudId", "");
    }

    public boolean getDebugEnable() {
        return getProperties("ty_debug", "false").equalsIgnoreCase("true");
    }

    public String getGameID() {
        return getProperties("alritra_gameId", "");
    }

    /**
     * Returns true only when isNational equals "false", ignoring case. With the default "true" it
     * returns false.
     */
    public boolean getIsInternational() {
        return getProperties("isNational", "true").equalsIgnoreCase("false");
    }

    public String getNamespace() {
        return getProperties("ty_namespace", "");
    }

    public String getProjectID() {
        return getProperties("proj_project_id", "");
    }

    /**
     * Resource hits are not cached, so each key missing from the map repeats the resource lookup.
     * defaultValue is returned for an empty resource string. It is also returned when any
     * exception occurs, such as a missing resource or no app from ServerManager.
     */
    public String getProperties(String propertyName, String defaultValue) {
        try {
            // A key stored as null through setProperties counts as absent and falls through to the
            // resources.
            if (mCacheProperties.get(propertyName) != null) {
                return mCacheProperties.get(propertyName);
            }
            String ret = getString(ServerManager.getIns().getApp(), propertyName);
            if (!TextUtils.isEmpty(ret)) {
                return ret;
            }
        } catch (Exception e) {
        }
        return defaultValue;
    }

    public List<String> getPushSDKs() {
        return null;
    }

    /**
     * Returns true only when ty_custom_enable_survey is "true" and getIsInternational is false.
     */
    public boolean getSurveyEnable() {
        return "true".equalsIgnoreCase(getProperties("ty_custom_enable_survey", "false"))
                && !getIsInternational();
    }

    public void setProperties(String propertyName, String value) {
        mCacheProperties.put(propertyName, value);
    }

}
