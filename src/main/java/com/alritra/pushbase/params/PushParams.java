/*
 * Holds the game's ids, the chosen push channel, a log switch and channel-specific settings for
 * push setup. Only the nested Builder writes the fields: it owns one PushParams from the start,
 * each with method sets fields on it, and build returns that same object, so a with call after
 * build still changes it.
 */
package com.alritra.pushbase.params;

/** The game's ids and the push channel, given to SDKManager.init; built with Builder. */
public class PushParams {
    /**
     * DEFAULT unless withPush is called; withPush(null) leaves it null.
     */
    private PushEnum push = PushEnum.DEFAULT;
    private String appId;
    private String clientId;
    private String projectId;
    private String gameId;
    private String cloudId;
    private boolean logEnable;
    private PushChannelParams channelParams;

    public PushEnum getPush() {
        return push;
    }

    public String getAppId() {
        return appId;
    }

    public String getClientId() {
        return clientId;
    }

    public String getProjectId() {
        return projectId;
    }

    public String getGameId() {
        return gameId;
    }

    public String getCloudId() {
        return cloudId;
    }

    public boolean isLogEnable() {
        return logEnable;
    }

    public PushChannelParams getChannelParams() {
        return channelParams;
    }

    public static class Builder {
        private final PushParams params = new PushParams();

        public Builder withPush(PushEnum push) {
            params.push = push;
            return this;
        }

        /**
         * All five ids are set together; a later call replaces every one, with null where a null
         * is passed.
         */
        public Builder withIds(String appId, String clientId, String projectId, String gameId, String cloudId) {
            params.appId = appId;
            params.clientId = clientId;
            params.projectId = projectId;
            params.gameId = gameId;
            params.cloudId = cloudId;
            return this;
        }

        public Builder withLogEnable(boolean logEnable) {
            params.logEnable = logEnable;
            return this;
        }

        /**
         * Typed as the base class, so a channel passes its own subclass, such as FirebaseParams; a
         * reader must cast getChannelParams back to reach its fields.
         */
        public Builder withChannelParams(PushChannelParams channelParams) {
            params.channelParams = channelParams;
            return this;
        }

        public PushParams build() {
            return params;
        }
    }
}
