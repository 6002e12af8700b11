package com.garlelio.sdk.mediation;

import android.content.Context;
import android.view.View;

/** The banner side of a mediation adapter. */
public interface IBannerMediationAdapter {

    /** A banner view for one ad unit, or null when it cannot be built. */
    BannerHandle createBanner(String adUnitId, Context context, BannerConfig config,
                              String placement, BannerCallback callback);

    /** One banner view of the mediation SDK. */
    interface BannerHandle {
        BannerViewInfo getViewInfo();

        void load(String placement);

        void startAutoRefresh();

        void stopAutoRefresh();

        void setBackgroundColor(int color);

        void destroy();
    }

    /** The view and its size in dp. */
    class BannerViewInfo {
        public final View view;
        public final int widthDp;
        public final int heightDp;

        public BannerViewInfo(View view, int widthDp, int heightDp) {
            this.view = view;
            this.widthDp = widthDp;
            this.heightDp = heightDp;
        }
    }

    /** adaptiveType: 0 fixed size, 1 anchored adaptive, 2 inline adaptive. */
    class BannerConfig {
        public int adaptiveType;
        public int widthDp;
        public int inlineMaximumHeightDp;
        public int backgroundColor;
        public boolean autoRefresh;
        public int refreshIntervalSeconds;
    }

    /** Events of one banner view. */
    interface BannerCallback {
        void onAdRequestStarted(String adUnitId);

        void onAdLoaded(IMediationAdapter.AdInfo info);

        void onAdLoadFailed(IMediationAdapter.AdError error);

        void onAdDisplayFailed(IMediationAdapter.AdError error);

        void onAdClicked(IMediationAdapter.AdInfo info);

        void onAdExpanded(IMediationAdapter.AdInfo info);

        void onAdCollapsed(IMediationAdapter.AdInfo info);

        void onAdRevenuePaid(IMediationAdapter.AdRevenueInfo info);
    }
}
