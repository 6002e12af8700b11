package com.alritra.standin;

import org.json.JSONObject;

/**
 * Stand-in for the game SDK's back end (the server behind ty_server_url): its endpoints, added
 * to StandInServer.
 */
public final class GameSdkServer {
    public static final String SERVER_TIME = "open/v4/tools/sdk/server/time";

    private GameSdkServer() {
    }

    public static void install() {
        StandInServer.register(SERVER_TIME, GameSdkServer::serverTime);
    }

    /** The server's clock in epoch ms: {"result":{"code":0,"time":ms}}. */
    public static String serverTime(String query, String body) throws Exception {
        return new JSONObject().put("result", new JSONObject()
                .put("code", 0)
                .put("time", System.currentTimeMillis())).toString();
    }
}
