/*
 * Records the wall-clock times of app creation, init and activity destruction, plus the host
 * Application class name, in static volatile fields. checkContext folds these values into the
 * IllegalStateException it throws for a null Context. A stage whose hook never ran shows as 0.
 */
package com.alritra.gamesdk.log.gasdk;

import android.app.Application;
import android.content.Context;

/**
 * 诊断用轻量工具：
 * <ul>
 *   <li>记录关键阶段的时间戳与宿主信息，在 context 为空抛异常时拼装成可读的消息</li>
 * </ul>
 */
public final class GADiagnostic {
    private static volatile long sAppCreateAt;
    private static volatile long sInitAt;
    private static volatile long sDestroyAt;
    private static volatile String sApplicationName = "";

    private GADiagnostic() {}

    public static void onAppCreate(Application app) {
        sAppCreateAt = System.currentTimeMillis();
        sApplicationName = app == null ? "null" : app.getClass().getName();
    }

    public static void onInit() {
        sInitAt = System.currentTimeMillis();
    }

    /**
     * Only the time is stored; ctx is not read.
     */
    public static void onActivityDestroy(Object ctx) {
        sDestroyAt = System.currentTimeMillis();
    }

    public static void checkContext(Context ctx) {
        if (ctx == null) {
            // 把关键阶段信息拼进异常消息
            throw new IllegalStateException(buildMessage());
        }
    }

    private static String buildMessage() {
        // With the current time in the message, a reader can see how long ago each stage ran; for
        // example, now=5000 and init=2000 means init ran 3000 ms earlier.
        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder(160);
        sb.append("ctx=null").append(", appCreate=").append(sAppCreateAt)
                .append(", init=").append(sInitAt)
                .append(", destroy=").append(sDestroyAt)
                .append(", appName=").append(sApplicationName)
                .append(", now=").append(now)
                .append(", thread=").append(Thread.currentThread().getName());
        return sb.toString();
    }
}
