package com.safedk.android.utils;

/** Stand-in for SafeDK's logger: does nothing. */
public class Logger {
    public static void d(String msg) {
    }
}
