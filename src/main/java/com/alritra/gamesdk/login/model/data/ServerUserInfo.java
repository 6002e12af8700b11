package com.alritra.gamesdk.login.model.data;

/** An account the server lists as bound to the logged-in one. */
public class ServerUserInfo {
    public String userId;
    public String phone;

    @Override
    public String toString() {
        return "ServerUserInfo{userId=" + userId + ", phone=" + phone + '}';
    }
}
