package com.alritra.gamesdk.android;

import android.app.Dialog;
import android.content.Context;

import com.alritra.gamesdk.dialog.DialogFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/** How the SDK's requests run: on an I/O thread, answered on the main thread. */
public final class TyTransformer {
    private TyTransformer() {
    }

    /** showLoading: a loading dialog shows from the subscription until the answer. */
    public static <T> Observable.Transformer<T, T> getJsonTransformer(final boolean showLoading) {
        return observable -> Observable.defer(() -> {
            final Dialog loading = showLoading ? DialogFactory.loading() : null;
            // Dismissed when the answer comes and also when the caller unsubscribes first.
            final Action0 dismiss = () -> {
                if (loading != null) {
                    loading.dismiss();
                }
            };
            return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .doOnTerminate(dismiss)
                    .doOnUnsubscribe(dismiss);
        });
    }

    /** Without a loading dialog. */
    public static <T> Observable.Transformer<T, T> getJsonTransformer() {
        return getJsonTransformer(false);
    }

    /**
     * As getJsonTransformer(showLoading) (the dialog shows over the game's activity), failing
     * with a TimeoutException when no answer comes within timeoutSeconds.
     */
    public static <T> Observable.Transformer<T, T> getJsonTransformer(boolean showLoading, Context context,
                                                                     int timeoutSeconds) {
        return observable -> observable.timeout(timeoutSeconds, TimeUnit.SECONDS)
                .compose(getJsonTransformer(showLoading));
    }

    /**
     * The captcha step of a request (scene, its params): this build has no YiDun captcha, so the
     * answer goes on unchanged.
     */
    public static <T> Observable.Transformer<T, T> ydVerifyTransformer(String scene, HashMap<String, String> params) {
        return observable -> observable;
    }
}
