package com.calrivik.log.utils;

import android.content.Context;

import com.calrivik.log.ebarton.BaseUrl;

/**
 * The collector's base URL for a BaseUrl: the app's string setting it names. "" when there is no
 * context or no such setting.
 */
public class ServerUrlResolver {

    public static String resolve(Context context, BaseUrl baseUrl) {
        if (context == null) {
            return "";
        }
        BaseUrl url = baseUrl == null ? BaseUrl.INTERNAL : baseUrl;
        int id = context.getResources().getIdentifier(url.getSettingName(), "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }
}
