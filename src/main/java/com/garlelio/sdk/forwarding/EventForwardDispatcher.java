/*
 * Forwards ad show and ad revenue events to the provider adapters named in the current forwarding
 * config. A trigger method reads the config on the caller's thread and queues the work on the
 * executor. There, dispatch walks the targets in order and skips any that has no registered, ready
 * adapter. For each remaining target it sends a revenue report (revenue trigger only) and then the
 * matching custom events, using payloads from the resolver. A bounded set of dedupe keys, shared
 * across executor tasks, stops the same target, event and showId from being sent twice.
 */
package com.garlelio.sdk.forwarding;

import com.garlelio.sdk.infra.Logger;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

final class EventForwardDispatcher {
    private static final String TAG = "EventForwardDispatcher";
    private static final String API_LOG_EVENT = "log_event";
    private static final String API_APP_EVENT = "app_event";
    private static final String API_AD_REVENUE = "ad_revenue";
    private static final String FIREBASE_REVENUE_EVENT_NAME = "ad_impression";
    /**
     * Once markNew holds more than 1024 keys it drops the oldest, so a showId seen more than 1024
     * new keys ago can be forwarded again.
     */
    private static final int MAX_DEDUPE_KEYS = 1024;

    private final ConfigProvider configProvider;
    private final ForwardingPayloadResolver payloadResolver;
    private final Executor executor;
    private final Map<String, ForwardingProviderAdapter> adapters;
    /**
     * Insertion-ordered set of keys already forwarded, touched only inside the synchronized
     * markNew because dispatch runs on executor threads.
     */
    private final LinkedHashMap<String, Boolean> dedupeKeys = new LinkedHashMap<>();
    private final ExecutionReporter executionReporter;

    interface ConfigProvider {
        EventForwardingConfig current();
    }

    interface ExecutionReporter {
        void report(Execution execution);
    }

    EventForwardDispatcher(
            ConfigProvider configProvider,
            ForwardingPayloadResolver payloadResolver,
            List<ForwardingProviderAdapter> adapterList,
            Executor executor,
            ExecutionReporter executionReporter
    ) {
        this.configProvider = configProvider;
        this.payloadResolver = payloadResolver;
        this.executor = executor;
        this.executionReporter = executionReporter;
        this.adapters = new LinkedHashMap<>();
        // A null entry is skipped, and when two adapters report the same target() the later one
        // replaces the earlier; dispatch finds adapters only by exact target name.
        for (ForwardingProviderAdapter adapter : adapterList) {
            if (adapter != null) {
                adapters.put(adapter.target(), adapter);
            }
        }
    }

    EventForwardDispatcher(
            ConfigProvider configProvider,
            ForwardingPayloadResolver payloadResolver,
            List<ForwardingProviderAdapter> adapterList,
            Executor executor
    ) {
        // Every execution goes to a reporter that ignores it, so only adapter calls and log lines
        // remain.
        this(configProvider, payloadResolver, adapterList, executor, execution -> {
        });
    }

    static Executor newSerialExecutor() {
        return Executors.newSingleThreadExecutor();
    }

    void onAdShow(ForwardingEventContext context) {
        enqueue(EventForwardingConfig.TRIGGER_AD_SHOW, context);
    }

    void onRevenuePaid(ForwardingEventContext context) {
        enqueue(EventForwardingConfig.TRIGGER_REVENUE_PAID, context);
    }

    private void enqueue(String trigger, ForwardingEventContext context) {
        // The config is read once here and captured by the task, so a config change before the
        // task runs does not affect this event; current() must not return null, and a disabled or
        // target-less config queues nothing.
        EventForwardingConfig config = configProvider.current();
        if (!config.enabled || config.targets == null || config.targets.isEmpty()) {
            return;
        }
        executor.execute(() -> {
            try {
                // Catching every throwable keeps a dispatch failure from escaping into the
                // executor.
                dispatch(config, trigger, context);
            } catch (Throwable throwable) {
                Logger.e(TAG, "Uncaught event forwarding dispatch error", throwable);
            }
        });
    }

    private void dispatch(EventForwardingConfig config, String trigger, ForwardingEventContext context) {
        if (config.targets == null) {
            return;
        }
        for (EventForwardingConfig.Target target : config.targets) {
            if (target == null || target.target == null) {
                continue;
            }
            // A target with no registered adapter, or whose adapter is not ready, gets neither
            // revenue nor custom events.
            ForwardingProviderAdapter adapter = adapters.get(target.target);
            if (adapter == null || !safeIsReady(adapter)) {
                continue;
            }
            // Revenue goes out only on the revenue trigger and only when the target enables it,
            // and always before that target's custom events.
            if (EventForwardingConfig.TRIGGER_REVENUE_PAID.equals(trigger) && target.revenueEnabled) {
                reportRevenue(config, target.target, adapter, context);
            }
            reportCustomEvents(config, target, adapter, trigger, context);
        }
    }

    private void reportRevenue(
            EventForwardingConfig config,
            String target,
            ForwardingProviderAdapter adapter,
            ForwardingEventContext context
    ) {
        HashMap<String, String> params = payloadResolver.resolveRevenue(target, context);
        // A null payload sends nothing and records no dedupe key, so a later call with the same
        // showId can still send.
        if (params == null) {
            return;
        }
        // Target firebase and showId s1 give revenue|firebase|s1; the key is recorded before the
        // adapter call, so a second revenue call for s1 is dropped even if this one threw.
        String dedupeKey = "revenue|" + target + "|" + context.showId;
        if (!markNew(dedupeKey)) {
            return;
        }
        try {
            adapter.reportRevenue(context, params);
            reportRevenueExecution(config, target, STATUS_INVOKED, context, params.size());
        } catch (Throwable throwable) {
            reportRevenueExecution(config, target, STATUS_FAILED, context, params.size());
            Logger.e(TAG, "Revenue forwarding failed, target=" + target, throwable);
        }
    }

    private void reportCustomEvents(
            EventForwardingConfig config,
            EventForwardingConfig.Target target,
            ForwardingProviderAdapter adapter,
            String trigger,
            ForwardingEventContext context
    ) {
        if (target.customEvents == null) {
            return;
        }
        for (EventForwardingConfig.CustomEvent event : target.customEvents) {
            if (event == null
                    || !event.enabled
                    || !trigger.equals(event.trigger)
                    || event.eventId == null
                    || event.eventName == null) {
                continue;
            }
            // Custom events on the ad show trigger are sent and logged on failure but never passed
            // to the execution reporter.
            boolean trackExecution = EventForwardingConfig.TRIGGER_REVENUE_PAID.equals(trigger);
            HashMap<String, String> params = payloadResolver.resolveCustomEvent(target.target, event, context);
            if (params == null) {
                continue;
            }
            // Each custom event is sent at most once per showId and target, and its key is
            // independent of the revenue key for the same show.
            String dedupeKey = "custom|" + target.target + "|" + event.eventId + "|" + trigger + "|" + context.showId;
            if (!markNew(dedupeKey)) {
                continue;
            }
            try {
                adapter.reportCustomEvent(event.eventName, params);
                if (trackExecution) {
                    reportCustomExecution(config, target.target, event, STATUS_INVOKED, context, params.size());
                }
            } catch (Throwable throwable) {
                if (trackExecution) {
                    reportCustomExecution(config, target.target, event, STATUS_FAILED, context, params.size());
                }
                Logger.e(
                        TAG,
                        "Custom event forwarding failed, target=" + target.target + ", eventId=" + event.eventId,
                        throwable
                );
            }
        }
    }

    /**
     * Returns false both when the adapter says it is not ready (warning) and when isReady throws
     * (error), so a faulty provider skips only its own target.
     */
    private boolean safeIsReady(ForwardingProviderAdapter adapter) {
        try {
            if (adapter.isReady()) {
                return true;
            }
            Logger.w(TAG, "Provider is not initialized, skip target=" + adapter.target());
            return false;
        } catch (Throwable throwable) {
            Logger.e(TAG, "Provider readiness check failed, target=" + adapter.target(), throwable);
            return false;
        }
    }

    private void reportRevenueExecution(
            EventForwardingConfig config,
            String target,
            String status,
            ForwardingEventContext context,
            int paramCount
    ) {
        // Revenue executions carry a null eventId; appsflyer yields an empty name with ad_revenue,
        // firebase yields ad_impression with log_event.
        reportExecution(new Execution(
                config.configVersion,
                target,
                null,
                revenueEventName(target),
                revenueForwardApi(target),
                status,
                context,
                paramCount
        ));
    }

    private void reportCustomExecution(
            EventForwardingConfig config,
            String target,
            EventForwardingConfig.CustomEvent event,
            String status,
            ForwardingEventContext context,
            int paramCount
    ) {
        reportExecution(new Execution(
                config.configVersion,
                target,
                event.eventId,
                event.eventName != null ? event.eventName : "",
                customForwardApi(target),
                status,
                context,
                paramCount
        ));
    }

    /**
     * A reporter exception is logged and swallowed, so tracking never stops the loop over events
     * and targets.
     */
    private void reportExecution(Execution execution) {
        try {
            executionReporter.report(execution);
        } catch (Throwable throwable) {
            Logger.e(TAG, "Revenue forwarding execution tracking failed, target=" + execution.target, throwable);
        }
    }

    private static String revenueEventName(String target) {
        if (EventForwardingConfig.TARGET_FIREBASE.equals(target)) {
            return FIREBASE_REVENUE_EVENT_NAME;
        }
        if (EventForwardingConfig.TARGET_FACEBOOK.equals(target)) {
            return "AdImpression";
        }
        return "";
    }

    private static String revenueForwardApi(String target) {
        return EventForwardingConfig.TARGET_APPSFLYER.equals(target) ? API_AD_REVENUE : API_LOG_EVENT;
    }

    private static String customForwardApi(String target) {
        return EventForwardingConfig.TARGET_APPSFLYER.equals(target) ? API_APP_EVENT : API_LOG_EVENT;
    }

    /**
     * Records the key and returns true only the first time it is seen; once the set is full, each
     * new key evicts exactly one key from the head of the insertion order.
     */
    private synchronized boolean markNew(String key) {
        if (dedupeKeys.containsKey(key)) {
            return false;
        }
        dedupeKeys.put(key, Boolean.TRUE);
        while (dedupeKeys.size() > MAX_DEDUPE_KEYS) {
            String firstKey = dedupeKeys.keySet().iterator().next();
            dedupeKeys.remove(firstKey);
        }
        return true;
    }

    /**
     * One forwarding attempt as handed to the ExecutionReporter; fieldCount is the size of the
     * payload map that was sent.
     */
    static final class Execution {
        final String configVersion;
        final String target;
        final String eventId;
        final String eventName;
        final String forwardApi;
        final String status;
        final ForwardingEventContext context;
        final int fieldCount;

        Execution(
                String configVersion,
                String target,
                String eventId,
                String eventName,
                String forwardApi,
                String status,
                ForwardingEventContext context,
                int fieldCount
        ) {
            this.configVersion = configVersion;
            this.target = target;
            this.eventId = eventId;
            this.eventName = eventName;
            this.forwardApi = forwardApi;
            this.status = status;
            this.context = context;
            this.fieldCount = fieldCount;
        }
    }

    static final String STATUS_SKIPPED = "skipped";
    static final String STATUS_INVOKED = "invoked";
    static final String STATUS_FAILED = "failed";
}
