/*
 * Singleton facade that forwards banner calls to the SDK's BannerController, which is null until
 * the SDK is initialized. Without a controller, create reports a failure through the callback and
 * returns null. load and destroy then do nothing, and trackShowRequested records the show request
 * with analytics directly.
 */
package com.garlelio.sdk.ad;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garlelio.sdk.GarleLioSdk;
import com.garlelio.sdk.ad.callback.AdError;
import com.garlelio.sdk.ad.callback.BannerAdCallback;
import com.garlelio.sdk.ga.GarlelioGAManager;
import com.garlelio.sdk.infra.ThreadUtil;

/**
 * Provides access to GarleLio SDK banner operations.
 */
public final class BannerAd {

    private static volatile BannerAd sInstance;

    private BannerAd() {
    }

    /**
     * Returns the shared banner entry point.
     *
     * @return singleton instance
     */
    @NonNull
    public static BannerAd getInstance() {
        // Double-checked locking; the volatile field makes the instance built inside the lock
        // visible to threads that skip the lock.
        if (sInstance == null) {
            synchronized (BannerAd.class) {
                if (sInstance == null) {
                    sInstance = new BannerAd();
                }
            }
        }
        return sInstance;
    }

    /** Creates a banner view; returns null when the SDK is not initialized. */
    @Nullable
    public TDKBannerView create(
            @Nullable BannerConfiguration configuration,
            @NonNull BannerAdCallback callback
    ) {
        // A call off the main thread throws instead of reaching the callback.
        if (!ThreadUtil.isMainThread()) {
            throw new IllegalStateException("BannerAd.create must be called on the main thread");
        }
        BannerController controller = GarleLioSdk.getInstance().getBannerController();
        if (controller == null) {
            // The failure is posted, so onAdCreateFailed runs with code -1 after create has
            // already returned null.
            dispatchCreateFailure(callback, -1, "SDK not initialized");
            return null;
        }
        // A null configuration means default BannerConfiguration values.
        BannerConfiguration resolved = configuration != null
                ? configuration : new BannerConfiguration();
        return controller.create(resolved, callback);
    }

    /** Loads a banner with an empty placement. */
    public void load() { loadInternal(""); }

    public void loadInternal(@NonNull String placement) {
        BannerController bannerController = GarleLioSdk.getInstance().getBannerController();
        // Without a controller the load is dropped and no callback fires.
        if (bannerController != null) {
            bannerController.load(placement);
        }
    }

    /** Tracks a banner show request. */
    public void trackShowRequested(@NonNull Context context) {
        GarlelioGAManager.getInstance().ensureInitialized(context);
        // Analytics is initialized with the context first, and the controller lookup then happens
        // on the main thread. The fallback tracks type "banner" with an empty placement.
        ThreadUtil.runOnMainThread(() -> {
            BannerController bannerController =
                    GarleLioSdk.getInstance().getBannerController();
            if (bannerController != null) {
                bannerController.trackShowRequested();
            } else {
                GarlelioGAManager.getInstance().trackAdToShow("banner", "");
            }
        });
    }

    /** Destroys the active banner. */
    public void destroy() {
        BannerController bannerController = GarleLioSdk.getInstance().getBannerController();
        if (bannerController != null) {
            bannerController.destroy();
        }
    }

    private static void dispatchCreateFailure(
            @NonNull BannerAdCallback callback,
            int code,
            @NonNull String message
    ) {
        ThreadUtil.postOnMainThread(() -> callback.onAdCreateFailed(new AdError("", code, message)));
    }
}
