/*
 * Collects string key/value pairs in insertion order through chained append calls and converts
 * them into a flat JSONObject of string values. Adding a key again replaces its value but keeps
 * the key's first position.
 */
package com.calrivik.log.builder;

import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class ParamsBuilder {

    private final LinkedHashMap<String, String> innerPropertyMap;

    private ParamsBuilder(){
        innerPropertyMap = new LinkedHashMap<>();
    }

    public static ParamsBuilder newInstance() {
        return new ParamsBuilder();
    }

    /**
     * Skips the pair only when both key and value are empty; an empty key with a value, or a null
     * key, is still stored.
     */
    public ParamsBuilder append(String key, String value) {
        try{
            if (TextUtils.isEmpty(key) && TextUtils.isEmpty(value)) {
                return this;
            }
            innerPropertyMap.put(key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Copies every entry, null keys and values included; an exception on one entry is printed and
     * the remaining entries are still copied.
     */
    public ParamsBuilder append(Map<String, String> map) {
        if (map == null || map.isEmpty()) {
            return this;
        }

        for (Map.Entry<String, String> entry : map.entrySet()) {
            try {
                innerPropertyMap.put(entry.getKey(), entry.getValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this;
    }

    public void clear() {
        innerPropertyMap.clear();
    }

    public Object remove(String key) {
        return innerPropertyMap.remove(key);
    }

    public int size() {
        return innerPropertyMap.size();
    }

    public JSONObject toJSONObject() {
        // Removes a null key from the builder itself, so it is gone for later calls too.
        // JSONObject.put with a null value removes that key rather than storing it.
        innerPropertyMap.remove(null);
        if (innerPropertyMap.isEmpty()) {
            return new JSONObject();
        }

        JSONObject json = new JSONObject();
        for (String key : innerPropertyMap.keySet()) {
            try {
                json.put(key, innerPropertyMap.get(key));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return json;
    }
}
