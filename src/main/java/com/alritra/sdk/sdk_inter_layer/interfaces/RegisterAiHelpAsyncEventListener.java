package com.alritra.sdk.sdk_inter_layer.interfaces;

/**
 * Receives AIHelp async events. acknowledgment is the help SDK's own object, passed on untyped.
 */
public interface RegisterAiHelpAsyncEventListener {
    void onEvent(String eventSource, Object acknowledgment);
}
