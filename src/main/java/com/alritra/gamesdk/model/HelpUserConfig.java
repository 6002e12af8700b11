/*
 * Describes the player for AIHelp through a nested Builder: the with methods fill the builder's
 * fields, build wraps the builder in a new HelpUserConfig, and every getter reads straight from
 * that builder. The config keeps a reference rather than a copy, so setting a field on the builder
 * after build also changes what every config built from it returns.
 */
package com.alritra.gamesdk.model;

/** The player AIHelp shows to its agents. */
public class HelpUserConfig {
    /**
     * The builder is the only storage; configs built from one builder share it.
     */
    private final Builder b;

    private HelpUserConfig(Builder b) {
        this.b = b;
    }

    public String getUserId() {
        return b.userId;
    }

    public String getUserName() {
        return b.userName;
    }

    public String getCustomData() {
        return b.customData;
    }

    public String getUserTags() {
        return b.userTags;
    }

    public String getServerId() {
        return b.serverId;
    }

    public boolean isEnterpriseAuth() {
        return b.enterpriseAuth;
    }

    public static class Builder {
        private String userId;
        private String userName;
        private String customData;
        private String userTags;
        private String serverId;
        /**
         * False unless withIsEnterpriseAuth(true) is called; the string fields start as null.
         */
        private boolean enterpriseAuth;

        public Builder withUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public Builder withUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder withCustomData(String customData) {
            this.customData = customData;
            return this;
        }

        public Builder withUserTags(String userTags) {
            this.userTags = userTags;
            return this;
        }

        public Builder withServerId(String serverId) {
            this.serverId = serverId;
            return this;
        }

        public Builder withIsEnterpriseAuth(boolean enterpriseAuth) {
            this.enterpriseAuth = enterpriseAuth;
            return this;
        }

        public HelpUserConfig build() {
            return new HelpUserConfig(this);
        }
    }
}
