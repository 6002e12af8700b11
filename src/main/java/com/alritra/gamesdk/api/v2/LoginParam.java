package com.alritra.gamesdk.api.v2;

/** Options of a game-center login; none so far. */
public class LoginParam {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public LoginParam build() {
            return new LoginParam();
        }
    }
}
