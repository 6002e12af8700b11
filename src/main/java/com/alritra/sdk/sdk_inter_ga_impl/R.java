package com.alritra.sdk.sdk_inter_ga_impl;

public final class R {
    private R() {
    }
}
