/*
 * Parses a login answer on top of ApiResult's parse, which sets code. loginInfo and bindList are
 * filled only when code is 0 and a result object is present. Otherwise loginInfo stays null, which
 * LoginManager treats as a failed login.
 */
package com.alritra.gamesdk.login.model;

import com.alritra.gamesdk.data.ApiResult;
import com.alritra.gamesdk.login.model.data.LoginInfo;
import com.alritra.gamesdk.login.model.data.ServerUserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A login answer: the account in result (userId, token, jwttoken) and its bound accounts. */
public class LoginResult extends ApiResult {
    public LoginInfo loginInfo;
    /**
     * Starts empty rather than null. parse appends to it, so parsing twice into one object lists
     * each bound account twice.
     */
    public List<ServerUserInfo> bindList = new ArrayList<>();

    @Override
    public LoginResult parse(JSONObject object) {
        super.parse(object);
        JSONObject result = object.optJSONObject("result");
        if (code == 0 && result != null) {
            loginInfo = new LoginInfo();
            // optString gives "" for a missing key, so an answer without userId yields an empty
            // uid rather than null.
            loginInfo.userId = result.optString("userId");
            loginInfo.token = result.optString("token");
            loginInfo.jwttoken = result.optString("jwttoken");
            JSONArray bound = result.optJSONArray("bindList");
            // The null check sits in the loop condition, so an answer without bindList leaves the
            // list empty.
            for (int i = 0; bound != null && i < bound.length(); i++) {
                ServerUserInfo info = new ServerUserInfo();
                info.userId = bound.optJSONObject(i).optString("userId");
                info.phone = bound.optJSONObject(i).optString("phone");
                bindList.add(info);
            }
        }
        return this;
    }
}
