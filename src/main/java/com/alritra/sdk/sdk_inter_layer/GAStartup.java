package com.alritra.sdk.sdk_inter_layer;

import com.alritra.sdk.sdk_inter_ga_impl.GAImpl;
import com.alritra.sdk.sdk_inter_layer.interfaces.SDKStartup;

/** The GA module's entry point: ServerManager loads it by name. */
public class GAStartup implements SDKStartup {
    @Override
    public void onStart() {
        ServerManager.getIns().registerInterface(new GAImpl());
        ServerManager.getIns().registerAndroidLifecycleListener(new GAAndroidLifecycleListener());
    }
}
