package com.garlelio.sdk.ad.callback;

/** The outcome of the SDK's init. */
public interface InitCallback {
    void onInitSuccess();

    void onInitFailed(int errorCode, String errorMessage);
}
