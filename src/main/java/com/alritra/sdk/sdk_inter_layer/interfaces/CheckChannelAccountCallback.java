package com.alritra.sdk.sdk_inter_layer.interfaces;

/**
 * Result of checking a channel account; code 0 is success. channelToken names the cached channel
 * info, or is empty.
 */
public interface CheckChannelAccountCallback {
    void onCheckResult(int code, String data, String channelToken);
}
