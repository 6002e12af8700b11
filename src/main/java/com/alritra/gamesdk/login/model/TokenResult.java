/*
 * Reads the login token from an answer. Unlike LoginResult, it does not check code first. token
 * stays "" when result is absent and becomes "" when result has no token.
 */
package com.alritra.gamesdk.login.model;

import com.alritra.gamesdk.data.ApiResult;

import org.json.JSONObject;

/** An answer that hands out a login token: result.token. */
public class TokenResult extends ApiResult {
    public String token = "";

    @Override
    public TokenResult parse(JSONObject object) {
        super.parse(object);
        JSONObject result = object.optJSONObject("result");
        if (result != null) {
            token = result.optString("token");
        }
        return this;
    }
}
