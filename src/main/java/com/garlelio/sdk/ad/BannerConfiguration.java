package com.garlelio.sdk.ad;

/** The host's banner shape: the adaptive type and, for inline banners, a maximum height. */
public class BannerConfiguration {
    public enum AdaptiveType { NONE, ANCHORED, INLINE }

    final AdaptiveType adaptiveType;
    /** 0: no maximum. */
    final int inlineMaximumHeightDp;

    public BannerConfiguration() {
        this(AdaptiveType.ANCHORED, 0);
    }

    public BannerConfiguration(AdaptiveType adaptiveType, int inlineMaximumHeightDp) {
        this.adaptiveType = adaptiveType == null ? AdaptiveType.ANCHORED : adaptiveType;
        this.inlineMaximumHeightDp = Math.max(0, inlineMaximumHeightDp);
    }
}
