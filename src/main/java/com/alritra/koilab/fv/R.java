package com.alritra.koilab.fv;

public final class R {
    private R() {}
}
