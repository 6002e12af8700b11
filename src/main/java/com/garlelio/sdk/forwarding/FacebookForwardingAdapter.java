/*
 * Logs forwarded ad events to the Facebook SDK's AppEventsLogger through reflection only, so the
 * app compiles and runs without that SDK. The constructor tries once to create a logger, and
 * isReady reports whether it got one. Revenue events carry context.revenue as the value to sum,
 * custom events carry none, and every parameter goes into the Bundle as a string.
 */
package com.garlelio.sdk.forwarding;

import android.content.Context;
import android.os.Bundle;

import com.garlelio.sdk.infra.Logger;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Forwards to Meta's app events when the Facebook SDK is in the app, looked up by name like the
 * MAX adapter's Meta settings; without it the target is never ready. Revenue goes out as
 * "AdImpression" with the amount as the value to sum.
 */
final class FacebookForwardingAdapter implements ForwardingProviderAdapter {
    private static final String TAG = "FacebookForwardingAdapter";
    private static final String LOGGER_CLASS = "com.facebook.appevents.AppEventsLogger";
    private final Object logger;

    FacebookForwardingAdapter(Context context) {
        Object created = null;
        try {
            // newLogger is static, so it is invoked with a null receiver. Any other failure, such
            // as an exception thrown inside it, only logs a warning and leaves logger null.
            created = Class.forName(LOGGER_CLASS).getMethod("newLogger", Context.class).invoke(null, context);
        } catch (ClassNotFoundException e) {
            Logger.i(TAG, "Facebook SDK not integrated; facebook target stays off");
        } catch (Exception e) {
            Logger.w(TAG, "Facebook app events logger unavailable", e);
        }
        logger = created;
    }

    @Override
    public String target() {
        return EventForwardingConfig.TARGET_FACEBOOK;
    }

    @Override
    public boolean isReady() {
        return logger != null;
    }

    @Override
    public void reportRevenue(ForwardingEventContext context, HashMap<String, String> params) {
        // context.revenue is a primitive double, so after boxing valueToSum is never null here,
        // and the three-argument logEvent is always chosen.
        log("AdImpression", context.revenue, params);
    }

    @Override
    public void reportCustomEvent(String eventName, HashMap<String, String> params) {
        log(eventName, null, params);
    }

    /**
     * Relies on logger being non-null, which is what isReady reports.
     */
    private void log(String eventName, Double valueToSum, Map<String, String> params) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        try {
            if (valueToSum != null) {
                // The double.class signature is looked up on each call, and invoke unboxes the
                // Double. Reflective failures, including an exception thrown by logEvent itself,
                // surface as IllegalStateException.
                Method method = logger.getClass().getMethod("logEvent", String.class, double.class, Bundle.class);
                method.invoke(logger, eventName, valueToSum, bundle);
            } else {
                logger.getClass().getMethod("logEvent", String.class, Bundle.class).invoke(logger, eventName, bundle);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Facebook logEvent failed", e);
        }
    }
}
