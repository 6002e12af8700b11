package com.alritra.gamesdk.login.model.data;

/** The logged-in account as the server reports it. */
public class LoginInfo {
    public String userId;
    public String token;
    public String jwttoken;
}
