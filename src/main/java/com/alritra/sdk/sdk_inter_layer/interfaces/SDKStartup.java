package com.alritra.sdk.sdk_inter_layer.interfaces;

/**
 * A module's entry point. ServerManager loads it by class name and calls onStart once, so the
 * module can register its implementations and listeners.
 */
public interface SDKStartup {
    void onStart();
}
