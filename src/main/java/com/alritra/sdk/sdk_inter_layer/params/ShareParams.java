package com.alritra.sdk.sdk_inter_layer.params;

import com.alritra.sdk.sdk_inter_layer.interfaces.ShareCallback;

import java.util.Map;

/**
 * Share arguments from Unity, parsed with Gson: the channel ("wx", "facebook" or "fb") and its
 * resource map. The callback is set by the bridge and is not part of the JSON.
 */
public class ShareParams {
    public String channel;
    public Map<String, Object> resource;
    public transient ShareCallback shareCallback;
}
