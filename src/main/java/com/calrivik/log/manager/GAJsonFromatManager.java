/*
 * Assembles one event from base fields, library info and properties, each kept as the same
 * JSONObject the Builder was given. genarateSendJson copies the base fields into a new object and
 * attaches the lib and properties objects by reference. The same lib and properties objects
 * therefore sit inside every event generated from one instance. Builder fields not set stay empty
 * objects.
 */
package com.calrivik.log.manager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event's three parts. The models are kept live, so fields put into them before
 * genarateSendJson reach the event sent.
 */
public class GAJsonFromatManager {
    private final JSONObject baseFieldJson;
    private final JSONObject libJson;
    private final JSONObject propertiesJson;

    private GAJsonFromatManager(Builder builder) {
        baseFieldJson = builder.baseFieldJson;
        libJson = builder.libJson;
        propertiesJson = builder.propertiesJson;
    }

    public JSONObject getGaBaseFieldModle() {
        return baseFieldJson;
    }

    public JSONObject getGaPropertiesModel() {
        return propertiesJson;
    }

    /** The event: the base fields at the top, then "lib" and "properties". */
    public JSONObject genarateSendJson() {
        try {
            // The copy goes through a string, so adding "lib" and "properties" leaves the stored
            // base fields unchanged. A base field already named lib or properties is replaced.
            JSONObject json = new JSONObject(baseFieldJson.toString());
            json.put("lib", libJson);
            json.put("properties", propertiesJson);
            return json;
        } catch (JSONException e) {
            // On a JSON error the trace is printed and null is returned, so a caller has to handle
            // a missing event.
            e.printStackTrace();
            return null;
        }
    }

    public static class Builder {
        private JSONObject baseFieldJson = new JSONObject();
        private JSONObject libJson = new JSONObject();
        private JSONObject propertiesJson = new JSONObject();

        public Builder withBaseFieldJson(JSONObject json) {
            baseFieldJson = json;
            return this;
        }

        public Builder withLibJson(JSONObject json) {
            libJson = json;
            return this;
        }

        public Builder withPropertiesJson(JSONObject json) {
            propertiesJson = json;
            return this;
        }

        public GAJsonFromatManager build() {
            return new GAJsonFromatManager(this);
        }
    }
}
