package com.applovin.mediation;

/** Stand-in for AppLovin MAX's MaxAdViewConfiguration and its builder. */
public class MaxAdViewConfiguration {
    public enum AdaptiveType { NONE, ANCHORED, INLINE }

    private MaxAdViewConfiguration() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * These setters ignore their argument, and the built configuration holds none of them.
         */
        public Builder setAdaptiveType(AdaptiveType type) {
            return this;
        }

        public Builder setAdaptiveWidth(int widthDp) {
            return this;
        }

        public Builder setInlineMaximumHeight(int heightDp) {
            return this;
        }

        public MaxAdViewConfiguration build() {
            return new MaxAdViewConfiguration();
        }
    }
}
