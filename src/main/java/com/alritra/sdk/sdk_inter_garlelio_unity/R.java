package com.alritra.sdk.sdk_inter_garlelio_unity;

public final class R {
    private R() {
    }
}
