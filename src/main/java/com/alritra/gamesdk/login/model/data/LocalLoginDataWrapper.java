/*
 * Copies a saved account's five fields into a plain object. read must run before the getters are
 * used; until then every field is null.
 */
package com.alritra.gamesdk.login.model.data;

import com.alritra.gamesdk.login.model.LocalLoginData;

/** A plain copy of a saved account, safe to keep and to turn into JSON. */
public class LocalLoginDataWrapper {
    private String id;
    private String pwd;
    private String phone;
    private String token;
    private String time;

    public void read(LocalLoginData data) {
        id = data.getId();
        pwd = data.getPwd();
        phone = data.getPhone();
        token = data.getToken();
        time = data.getTime();
    }

    public String getId() {
        return id;
    }

    public String getPwd() {
        return pwd;
    }

    public String getToken() {
        return token;
    }

    public String getTime() {
        return time;
    }

    @Override
    public String toString() {
        // Leaves out pwd and token, so logging a wrapper does not print the account's credentials.
        return "LocalLoginDataWrapper{id=" + id + ", phone=" + phone + ", time=" + time + '}';
    }
}
