package com.alritra.sdk.sdk_inter_layer;

import com.alritra.sdk.sdk_inter_layer.interfaces.SDKStartup;
import com.alritra.sdk.sdk_inter_login_impl.LoginLifecycleListener;
import com.alritra.sdk.sdk_inter_login_impl.LoginPayImpl;

/** The login module's startup: its implementation and the game SDK's lifecycle listener. */
public class LoginStartup implements SDKStartup {
    @Override
    public void onStart() {
        ServerManager.getIns().registerInterface(new LoginPayImpl());
        ServerManager.getIns().registerAndroidLifecycleListener(new LoginLifecycleListener());
    }
}
