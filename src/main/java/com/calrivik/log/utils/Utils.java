package com.calrivik.log.utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    /** Copies every key of source into dest, replacing what dest had. */
    public static void mergeJSONObject(JSONObject source, JSONObject dest) throws JSONException {
        for (Iterator<String> it = source.keys(); it.hasNext(); ) {
            String key = it.next();
            dest.put(key, source.get(key));
        }
    }
}
