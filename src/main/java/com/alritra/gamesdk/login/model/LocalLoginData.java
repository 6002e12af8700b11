/*
 * Stores one Realm row for each account saved on this device, and the primary key on id allows at
 * most one row per uid. The two factories build a row from a login answer, which carries the
 * token, or from a bound account, which carries the phone. Each factory stamps the current time.
 */
package com.alritra.gamesdk.login.model;

import com.alritra.gamesdk.login.model.data.LoginInfo;
import com.alritra.gamesdk.login.model.data.ServerUserInfo;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/** One account saved on this device; time is the epoch ms of its latest save. */
public class LocalLoginData extends RealmObject {
    @PrimaryKey
    private String id;
    private String pwd;
    private String phone;
    private String token;
    private String time;

    /**
     * Realm needs this no-argument constructor, because it creates the instances itself.
     */
    public LocalLoginData() {
    }

    public LocalLoginData(String id, String pwd, String phone, String token, String time) {
        this.id = id;
        this.pwd = pwd;
        this.phone = phone;
        this.token = token;
        this.time = time;
    }

    /** An account bound to the one that logged in; it has no token here. */
    public static LocalLoginData fromServerUserInfo(ServerUserInfo info) {
        // Sets only id, phone and time; pwd and token stay null. time is
        // System.currentTimeMillis() written as a decimal string.
        return new LocalLoginData(info.userId, null, info.phone, null, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Sets only id, token and time; pwd and phone stay null.
     */
    public static LocalLoginData fromLoginInfo(LoginInfo info) {
        return new LocalLoginData(info.userId, null, null, info.token, String.valueOf(System.currentTimeMillis()));
    }

    public String getId() {
        return id;
    }

    public String getPwd() {
        return pwd;
    }

    public String getPhone() {
        return phone;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
