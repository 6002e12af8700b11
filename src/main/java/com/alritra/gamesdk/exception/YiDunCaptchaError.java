package com.alritra.gamesdk.exception;

/** A request refused for a captcha check; its code is the server's. */
public class YiDunCaptchaError extends Exception {
    private final int code;

    public YiDunCaptchaError(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
