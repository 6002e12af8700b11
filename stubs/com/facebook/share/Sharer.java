package com.facebook.share;

/** Stand-in for the Facebook SDK's Sharer: a share's result. */
public interface Sharer {
    class Result {
    }
}
