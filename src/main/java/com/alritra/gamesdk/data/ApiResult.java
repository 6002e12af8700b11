/*
 * Reads a server answer's "result" object into a code and a message, and keeps the whole answer as
 * JSON text.
 */
package com.alritra.gamesdk.data;

import org.json.JSONObject;

/** A server answer {"result":{"code":0,"info":...}}: code -1 when it has no result. */
public class ApiResult {
    protected int code = -1;
    protected String info = "";
    protected String json = "";

    public ApiResult parse(JSONObject object) {
        json = object.toString();
        JSONObject result = object.optJSONObject("result");
        if (result != null) {
            code = result.optInt("code", -1);
            // info falls back to "message", then to "" when neither key exists; for example
            // {"result":{"code":3,"message":"x"}} gives code 3 and info "x".
            info = result.optString("info", result.optString("message"));
        }
        return this;
    }

    public int getCode() {
        return code;
    }

    public String getInfo() {
        return info;
    }

    public String getJson() {
        return json;
    }
}
