package com.calrivik.log.ebarton;

import com.calrivik.log.manager.GASDKManager;
import com.calrivik.log.utils.ServerUrlResolver;

/**
 * The collector's base URLs, each read from the string setting it names (ending with "/").
 */
public enum BaseUrl {
    INTERNAL("calrivik_ga_internal_url"),
    INTERNATIONAL("calrivik_ga_international_url");

    private final String settingName;

    BaseUrl(String settingName) {
        this.settingName = settingName;
    }

    public String getSettingName() {
        return settingName;
    }

    /** The setting's value, read through the context the GA instances were made with. */
    public String getBaseUrl() {
        return ServerUrlResolver.resolve(GASDKManager.getInstance().getContext(), this);
    }
}
