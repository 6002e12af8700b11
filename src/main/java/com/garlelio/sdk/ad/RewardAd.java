/*
 * Routes host requests for rewarded ads to the reward AdTypeController from GarleLioSdk through a
 * lazily created singleton. load and show turn a null placement into "" and drop a null request or
 * callback with only a log line. They answer an invalid Activity or a missing controller with an
 * AdError of code -1 posted via ThreadUtil.runOnMainThread. Otherwise the Activity becomes
 * AdManager's current one, and controller events, including video completion and rewards, are
 * forwarded as info objects to the host callback. show also reports the show intent and early
 * blocks to GarlelioGAManager.
 */
package com.garlelio.sdk.ad;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garlelio.sdk.GarleLioSdk;
import com.garlelio.sdk.ad.callback.AdError;
import com.garlelio.sdk.ad.callback.AdLoadInfo;
import com.garlelio.sdk.ad.callback.AdRevenueInfo;
import com.garlelio.sdk.ad.callback.AdRewardInfo;
import com.garlelio.sdk.ad.callback.AdShowInfo;
import com.garlelio.sdk.ad.callback.RewardedAdLoadCallback;
import com.garlelio.sdk.ad.callback.RewardedAdShowCallback;
import com.garlelio.sdk.ga.GarlelioGAManager;
import com.garlelio.sdk.infra.Logger;
import com.garlelio.sdk.infra.ThreadUtil;

public class RewardAd {

    private static final String TAG = "RewardAd";

    private static volatile RewardAd sInstance;

    private RewardAd() {
    }

    /**
     * Volatile field plus a second null test under the class lock: racing first callers still end
     * up sharing one instance.
     */
    public static RewardAd getInstance() {
        if (sInstance == null) {
            synchronized (RewardAd.class) {
                if (sInstance == null) {
                    sInstance = new RewardAd();
                }
            }
        }
        return sInstance;
    }

    /**
     * Results reach the host only through the callback in the request; nothing is returned.
     */
    public void load(@NonNull final LoadRequest request) {
        if (request == null) {
            Logger.e(TAG, "load rejected: request is null");
            return;
        }
        final String pl = request.placement != null ? request.placement : "";
        final RewardedAdLoadCallback cb = request.callback;
        // No callback means no way to report, so the request is dropped after logging, before any
        // load intent is recorded.
        if (cb == null) {
            Logger.e(TAG, "load rejected: callback is null");
            return;
        }
        // Counted before the Activity and controller checks, so a rejected load is still a
        // recorded host load intent.
        AdManager.getInstance().recordHostLoadIntent("reward");
        Activity activity = request.activity;
        if (!AdManager.isActivityValid(activity)) {
            // Local rejections are posted through ThreadUtil.runOnMainThread; controller outcomes
            // below are forwarded on whatever thread the controller calls the listener.
            ThreadUtil.runOnMainThread(() -> cb.onAdLoadFailed(new AdError(pl, -1, "Invalid Activity")));
            return;
        }
        AdManager.getInstance().updateCurrentActivity(activity);
        Logger.adFlow(TAG, "load, placement=" + pl);
        // Fetched fresh on every call, after the Activity was handed to AdManager; null is
        // reported as "SDK not initialized".
        final AdTypeController controller = GarleLioSdk.getInstance().getRewardController();
        if (controller == null) {
            Logger.adFlow(TAG, "load rejected: SDK not initialized, placement=" + pl);
            Logger.w(TAG, "load rejected: SDK not initialized");
            ThreadUtil.runOnMainThread(() -> cb.onAdLoadFailed(new AdError(pl, -1, "SDK not initialized")));
            return;
        }
        // The listener logs each outcome; onLoaded wraps a possibly null AdValue in AdLoadInfo,
        // and onFailed forwards the controller's AdError as is.
        controller.load(activity, pl, new AdTypeController.LoadListener() {
            @Override
            public void onLoaded(@NonNull String placement, @Nullable AdValue info) {
                Logger.adFlow(TAG, "onAdLoaded, placement=" + placement + ", value=" + info);
                cb.onAdLoaded(new AdLoadInfo(info));
            }

            @Override
            public void onFailed(@NonNull AdError error) {
                Logger.adFlow(TAG, "onAdLoadFailed, error=" + error);
                cb.onAdLoadFailed(error);
            }
        });
    }

    /**
     * False when no reward controller exists, otherwise whatever the controller reports.
     */
    public boolean isReady() {
        AdTypeController controller = GarleLioSdk.getInstance().getRewardController();
        return controller != null && controller.isReady();
    }

    public void show(@NonNull final ShowRequest request) {
        if (request == null) {
            Logger.e(TAG, "show rejected: request is null");
            return;
        }
        // Make sure GA is ready so show-intent events are tracked even when show fails early.
        GarlelioGAManager.getInstance().ensureInitialized(request.activity);

        final String pl = request.placement != null ? request.placement : "";
        // Sent before the callback check, so a show with a null callback still counts as an
        // intent, and nothing further happens for it.
        GarlelioGAManager.getInstance().trackAdToShow(
                "reward",
                pl
        );
        final RewardedAdShowCallback cb = request.callback;
        if (cb == null) {
            Logger.e(TAG, "show rejected: callback is null");
            return;
        }
        final Activity activity = request.activity;
        // Tracked as a blocked show with the same -1 code and message that the host then receives.
        if (!AdManager.isActivityValid(activity)) {
            GarlelioGAManager.getInstance().trackShowBlocked(
                    "reward",
                    pl,
                    -1,
                    "Invalid Activity",
                    false
            );
            ThreadUtil.runOnMainThread(() -> cb.onAdShowFailed(new AdError(pl, -1, "Invalid Activity")));
            return;
        }
        AdManager.getInstance().updateCurrentActivity(activity);
        Logger.adFlow(TAG, "show, placement=" + pl);
        AdTypeController controller = GarleLioSdk.getInstance().getRewardController();
        // After the Activity has been registered, a null controller is tracked as blocked and
        // reported to the host as "SDK not initialized".
        if (controller == null) {
            GarlelioGAManager.getInstance().trackShowBlocked(
                    "reward",
                    pl,
                    -1,
                    "SDK not initialized",
                    false
            );
            Logger.adFlow(TAG, "show rejected: SDK not initialized, placement=" + pl);
            ThreadUtil.runOnMainThread(() -> cb.onAdShowFailed(new AdError(pl, -1, "SDK not initialized")));
            return;
        }
        // Shown, clicked, video-completed and closed events are wrapped as AdShowInfo.
        controller.show(activity, pl, new AdTypeController.ShowListener() {
            @Override
            public void onShown(@NonNull String placement, @Nullable AdValue info) {
                Logger.adFlow(TAG, "onAdShown, placement=" + placement + ", value=" + info);
                cb.onAdShown(new AdShowInfo(info));
            }

            @Override
            public void onClicked(@NonNull String placement, @Nullable AdValue info) {
                cb.onAdClicked(new AdShowInfo(info));
            }

            // Video completion is forwarded without a log line, as is a click.
            @Override
            public void onVideoCompleted(@NonNull String placement, @Nullable AdValue info) {
                cb.onAdVideoCompleted(new AdShowInfo(info));
            }

            // The reward type and count come from the controller as given; a null type is passed
            // into AdRewardInfo unchanged.
            @Override
            public void onRewarded(@NonNull String placement, @Nullable AdValue info, @Nullable String rewardType, int rewardCount) {
                Logger.adFlow(
                        TAG,
                        "onAdRewarded, placement=" + placement + ", label=" + rewardType + ", amount=" + rewardCount + ", value=" + info
                );
                cb.onAdRewarded(new AdRewardInfo(info, rewardType, rewardCount));
            }

            @Override
            public void onClosed(@NonNull String placement, @Nullable AdValue info) {
                Logger.adFlow(TAG, "onAdClosed, placement=" + placement + ", value=" + info);
                cb.onAdClosed(new AdShowInfo(info));
            }

            // The controller's AdError reaches the host unchanged.
            @Override
            public void onShowFailed(@NonNull AdError error) {
                Logger.adFlow(TAG, "onAdShowFailed, error=" + error);
                cb.onAdShowFailed(error);
            }

            @Override
            public void onAdRevenuePaid(@NonNull String placement, @Nullable AdValue info) {
                Logger.adFlow(TAG, "onAdRevenuePaid, placement=" + placement + ", value=" + info);
                cb.onAdRevenuePaid(new AdRevenueInfo(info));
            }
        });
    }

    /**
     * Immutable show arguments; validation of the Activity and callback happens in show, not here.
     */
    public static class ShowRequest {
        public final Activity activity;

        @Nullable
        public final String placement;

        public final RewardedAdShowCallback callback;

        public ShowRequest(@NonNull Activity activity,
                           @Nullable String placement,
                           @NonNull RewardedAdShowCallback callback) {
            this.activity = activity;
            this.placement = placement;
            this.callback = callback;
        }
    }

    /**
     * Immutable load arguments, read once by load.
     */
    public static class LoadRequest {
        public final Activity activity;

        @Nullable
        public final String placement;

        public final RewardedAdLoadCallback callback;

        public LoadRequest(@NonNull Activity activity,
                           @Nullable String placement,
                           @NonNull RewardedAdLoadCallback callback) {
            this.activity = activity;
            this.placement = placement;
            this.callback = callback;
        }
    }
}
