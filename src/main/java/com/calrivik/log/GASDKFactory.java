package com.calrivik.log;

import com.calrivik.log.builder.GAConfiguration;
import com.calrivik.log.logapi.IGASDK;
import com.calrivik.log.manager.GASDKManager;

/**
 * Makes the game's own GA instance. Its config is kept: events of every instance whose project
 * and client ids are blank take the game's ids from it.
 */
public class GASDKFactory {
    public static GAConfiguration config;

    public static IGASDK createGASDK(GAConfiguration configuration) {
        config = configuration;
        GASDKAPI api = new GASDKAPI(configuration.getContext(), configuration);
        GASDKManager.getInstance().register(api, configuration.getContext());
        return api;
    }
}
