package com.calrivik.log;

import com.calrivik.log.builder.GAConfiguration;
import com.calrivik.log.logapi.IGASDK;
import com.calrivik.log.manager.GASDKManager;

/**
 * Makes a GA instance for an SDK inside the game: a new one each call, sending the SDK's own
 * project and client ids.
 */
public class GASDK2InnerFactory {

    public static IGASDK createGASDK(GAConfiguration configuration) {
        GASDKAPI api = new GASDKAPI(configuration.getContext(), configuration);
        api.isSDK(true);
        GASDKManager.getInstance().register(api, configuration.getContext());
        return api;
    }
}
