package com.applovin.mediation;

/** Stand-in for AppLovin MAX's MaxAdViewConfiguration and its builder. */
public class MaxAdViewConfiguration {
    public enum AdaptiveType { NONE, ANCHORED, INLINE }

    public final AdaptiveType adaptiveType;
    public final int adaptiveWidth;
    public final int inlineMaximumHeight;

    private MaxAdViewConfiguration(Builder builder) {
        adaptiveType = builder.adaptiveType;
        adaptiveWidth = builder.adaptiveWidth;
        inlineMaximumHeight = builder.inlineMaximumHeight;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private AdaptiveType adaptiveType = AdaptiveType.ANCHORED;
        private int adaptiveWidth = -1;
        private int inlineMaximumHeight;

        public Builder setAdaptiveType(AdaptiveType type) {
            adaptiveType = type;
            return this;
        }

        public Builder setAdaptiveWidth(int widthDp) {
            adaptiveWidth = widthDp;
            return this;
        }

        public Builder setInlineMaximumHeight(int heightDp) {
            inlineMaximumHeight = heightDp;
            return this;
        }

        public MaxAdViewConfiguration build() {
            return new MaxAdViewConfiguration(this);
        }
    }
}
