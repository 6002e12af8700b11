package com.alritra.gamesdk.api.v2;

/** Options of an exit request; none so far. */
public class ExitParam {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public ExitParam build() {
            return new ExitParam();
        }
    }
}
