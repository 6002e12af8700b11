package com.alritra.sdk.sdk_inter_layer;

import com.alritra.sdk.sdk_inter_layer.interfaces.SDKStartup;
import com.alritra.sdk.sdk_inter_push_impl.PushImpl;

/** The push module's entry point: ServerManager loads it by name. */
public class PushStartup implements SDKStartup {
    @Override
    public void onStart() {
        PushImpl impl = new PushImpl();
        ServerManager.getIns().registerInterface(impl);
        ServerManager.getIns().registerAndroidLifecycleListener(impl);
    }
}
