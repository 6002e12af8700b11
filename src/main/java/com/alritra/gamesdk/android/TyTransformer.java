package com.alritra.gamesdk.android;

import android.app.Dialog;

import com.alritra.gamesdk.dialog.DialogFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/** How the SDK's requests run: on an I/O thread, answered on the main thread. */
public final class TyTransformer {
    private TyTransformer() {
    }

    /** showLoading: a loading dialog shows from the subscription until the answer. */
    public static <T> Observable.Transformer<T, T> getJsonTransformer(final boolean showLoading) {
        return observable -> Observable.defer(() -> {
            final Dialog loading = showLoading ? DialogFactory.loading() : null;
            return observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .doOnTerminate(() -> {
                        if (loading != null) {
                            loading.dismiss();
                        }
                    });
        });
    }
}
