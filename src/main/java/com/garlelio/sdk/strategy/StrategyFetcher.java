/*
 * Requests an ad strategy from the server with up to two attempts and reports the result through
 * FetchCallback. The fetch overloads build a base JSON body from device and identity fields,
 * overlay the caller's extra request fields, then hand the text to fetchWithRetry, which stamps a
 * fresh client_ts and request_id before each post. Responses go through parseResponse into
 * success, not-modified or a retry, and retryOrFail either schedules the next attempt or reports
 * failure. FetchControl is asked before each dispatch, on each response and before each retry, and
 * a false answer ends the chain with onCancelled.
 */
package com.garlelio.sdk.strategy;

import com.garlelio.sdk.GarleLioConstants;
import com.garlelio.sdk.device.DeviceInfo;
import com.garlelio.sdk.infra.Logger;
import com.garlelio.sdk.infra.NetworkClient;
import com.garlelio.sdk.infra.ThreadUtil;
import com.garlelio.sdk.strategy.model.StrategyPackage;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

public class StrategyFetcher {
    private static final String TAG = "StrategyFetcher";
    /**
     * Attempts count from 1, so there is exactly one retry after the first failure.
     */
    private static final int MAX_ATTEMPTS = 2;
    private static final long RETRY_BASE_DELAY_MS = 1000L;

    private final Transport transport;
    private final Scheduler scheduler;
    private final boolean logNetwork;
    private final Gson gson;

    /**
     * Posts through NetworkClient with the strategy headers, schedules retries on ThreadUtil and
     * turns on request and response logging.
     */
    public StrategyFetcher(NetworkClient networkClient) {
        this((path, json, callback) -> networkClient.postAsync(
                path, json, GarleLioConstants.STRATEGY_REQUEST_HEADERS,
                new NetworkClient.Callback() {
                    @Override
                    public void onSuccess(int statusCode, String body) {
                        callback.onResponse(statusCode, body);
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }
                }), (task, delayMs) -> ThreadUtil.schedule(task, delayMs), true);
    }

    /**
     * Takes an injected Transport and Scheduler with logging off, so request bodies and responses
     * are not logged.
     */
    StrategyFetcher(Transport transport, Scheduler scheduler) {
        this(transport, scheduler, false);
    }

    private StrategyFetcher(Transport transport, Scheduler scheduler, boolean logNetwork) {
        this.transport = transport;
        this.scheduler = scheduler;
        this.logNetwork = logNetwork;
        this.gson = new Gson();
    }

    /**
     * onAttribution receives the raw response object ahead of the outcome callback, and
     * onCancelled fires when FetchControl stops the chain.
     */
    public interface FetchCallback {
        void onSuccess(StrategyPackage strategy);
        void onNotModified(StrategyPackage strategy);
        void onFailure(Exception e);
        default void onAttribution(JsonObject attribution) {}
        default void onCancelled() {}
    }

    /**
     * shouldContinue may be asked several times per attempt; onDispatch runs just before each
     * post, retries included.
     */
    public interface FetchControl {
        boolean shouldContinue();
        default void onDispatch() {}
    }

    interface TransportCallback {
        void onResponse(int statusCode, String body);
        void onFailure(Exception e);
    }

    interface Transport {
        void post(String path, String json, TransportCallback callback);
    }

    interface Scheduler {
        void schedule(Runnable task, long delayMs);
    }

    public void fetch(DeviceInfo deviceInfo,
                      String userId,
                      String anonymousId,
                      String deviceId,
                      String appId,
                      String projectId,
                      String cachedVersion,
                      AdConfigMode configMode,
                      FetchCallback callback) {
        fetch(deviceInfo, userId, anonymousId, deviceId, appId, projectId,
                cachedVersion, configMode, () -> true, callback);
    }

    public void fetch(DeviceInfo deviceInfo,
                      String userId,
                      String anonymousId,
                      String deviceId,
                      String appId,
                      String projectId,
                      String cachedVersion,
                      AdConfigMode configMode,
                      FetchControl control,
                      FetchCallback callback) {
        // Defaults the extra request fields to the init parameter set from
        // StrategyRequestParameters.
        fetch(deviceInfo, userId, anonymousId, deviceId, appId, projectId,
                cachedVersion, configMode,
                StrategyRequestParameters.collect(null, deviceInfo, "init"),
                control, callback);
    }

    public void fetch(DeviceInfo deviceInfo,
                      String userId,
                      String anonymousId,
                      String deviceId,
                      String appId,
                      String projectId,
                      String cachedVersion,
                      AdConfigMode configMode,
                      JsonObject request,
                      FetchControl control,
                      FetchCallback callback) {
        String body = buildBaseRequestBody(
                deviceInfo, userId, anonymousId, deviceId, appId, projectId, cachedVersion, configMode);
        JsonObject requestObject = JsonParser.parseString(body).getAsJsonObject();
        // JsonObject.add replaces existing members, so a caller field with the same name as a base
        // field wins.
        for (Map.Entry<String, JsonElement> entry : request.entrySet())
            requestObject.add(entry.getKey(), entry.getValue());
        body = requestObject.toString();
        if (logNetwork) Logger.d(TAG, "Fetching strategy: requestBody=" + body);
        fetchWithRetry(body, 1, control, callback);
    }

    private void fetchWithRetry(String requestJson,
                                int attempt,
                                FetchControl control,
                                FetchCallback callback) {
        // A stopped chain reports onCancelled instead of posting, on the first attempt as well as
        // on retries.
        if (!control.shouldContinue()) {
            callback.onCancelled();
            return;
        }
        // Parsing a new object for each attempt leaves requestJson unchanged, so every retry
        // starts from the same body and only the stamps differ.
        JsonObject requestObject = JsonParser.parseString(requestJson).getAsJsonObject();
        // Seconds, not milliseconds; integer division drops the fraction.
        requestObject.addProperty("client_ts", System.currentTimeMillis() / 1000);
        requestObject.addProperty("request_id",
                "req_" + java.util.UUID.randomUUID());
        control.onDispatch();
        transport.post("/v2/ad-strategy", requestObject.toString(), new TransportCallback() {
            @Override
            public void onResponse(int statusCode, String responseBody) {
                // Checked again on arrival, so the response to a stopped fetch is dropped.
                if (!control.shouldContinue()) {
                    callback.onCancelled();
                    return;
                }
                if (logNetwork) {
                    Logger.d(TAG, "Strategy response: code=" + statusCode
                            + ", length=" + utf8Length(responseBody)
                            + ", attempt=" + attempt + "/" + MAX_ATTEMPTS);
                }
                if (statusCode >= 200 && statusCode < 300) {
                    try {
                        // Only 2xx bodies are parsed; a null body skips attribution, parseResponse
                        // then returns null, and that leads to a retry.
                        JsonElement root = responseBody == null
                                ? null : JsonParser.parseString(responseBody);
                        if (root != null && root.isJsonObject()) {
                            // Attribution is delivered before the strategy is parsed, so it can
                            // arrive even when parsing then fails, and again on the retry. An
                            // exception from onAttribution lands in the catch below and counts as
                            // a parse failure.
                            callback.onAttribution(root.getAsJsonObject());
                        }
                        StrategyPackage parsed = parseResponse(responseBody);
                        if (parsed != null && parsed.notModified) {
                            notifyNotModified(callback, parsed);
                        } else if (parsed != null) {
                            // Fresh packages get a local receive time; not-modified ones are
                            // passed on as parsed.
                            parsed.fetchedAt = System.currentTimeMillis();
                            notifySuccess(callback, parsed);
                        } else {
                            retryOrFail(requestJson, attempt,
                                    new StrategyParseException("parse strategy failed: empty response",
                                            new IllegalArgumentException("empty response")),
                                    control, callback);
                        }
                    } catch (Exception e) {
                        if (logNetwork) {
                            Logger.e(TAG, "Failed to parse strategy response", e);
                        }
                        retryOrFail(requestJson, attempt,
                                new StrategyParseException(
                                        "parse strategy failed: " + e.getMessage(), e),
                                control, callback);
                    }
                } else {
                    // Any non-2xx status, 3xx included, takes the same retry path as a transport
                    // error.
                    Exception e = new RuntimeException("Strategy request failed with code: " + statusCode);
                    if (logNetwork) {
                        Logger.e(TAG, "Strategy request failed: code=" + statusCode
                                + ", responseLength=" + utf8Length(responseBody)
                                + ", attempt=" + attempt + "/" + MAX_ATTEMPTS);
                    }
                    retryOrFail(requestJson, attempt, e, control, callback);
                }
            }

            @Override
            public void onFailure(Exception e) {
                if (logNetwork) {
                    Logger.e(TAG, "Strategy request error, attempt=" + attempt + "/" + MAX_ATTEMPTS, e);
                }
                retryOrFail(requestJson, attempt, e, control, callback);
            }
        });
    }

    private void retryOrFail(String requestJson,
                             int attempt,
                             Exception e,
                             FetchControl control,
                             FetchCallback callback) {
        if (!control.shouldContinue()) {
            callback.onCancelled();
            return;
        }
        if (attempt >= MAX_ATTEMPTS) {
            notifyFailure(callback, e);
            return;
        }
        // Doubles with each attempt: after attempt 1 the wait is 1000 << 0 = 1000 ms. With
        // MAX_ATTEMPTS at 2, no longer delay is reached.
        long delayMs = RETRY_BASE_DELAY_MS << (attempt - 1);
        if (logNetwork) {
            Logger.w(TAG, "Retry strategy fetch in " + delayMs
                    + "ms, next attempt=" + (attempt + 1) + "/" + MAX_ATTEMPTS);
        }
        // The retry reruns fetchWithRetry, which checks control again before dispatching.
        scheduler.schedule(() -> fetchWithRetry(requestJson, attempt + 1, control, callback), delayMs);
    }

    /**
     * Returns the same body the fetch overloads send by default, but without client_ts and with
     * the request_id set at build time.
     */
    String buildRequestBody(DeviceInfo deviceInfo,
                            String userId,
                            String anonymousId,
                            String deviceId,
                            String appId,
                            String projectId,
                            String cachedStrategyVersion,
                            AdConfigMode configMode) {
        JsonObject requestObject = JsonParser.parseString(buildBaseRequestBody(
                deviceInfo, userId, anonymousId, deviceId, appId, projectId,
                cachedStrategyVersion, configMode)).getAsJsonObject();
        JsonObject request = StrategyRequestParameters.collect(null, deviceInfo, "init");
        for (Map.Entry<String, JsonElement> entry : request.entrySet())
            requestObject.add(entry.getKey(), entry.getValue());
        return requestObject.toString();
    }

    private String buildBaseRequestBody(DeviceInfo deviceInfo,
                                        String userId,
                                        String anonymousId,
                                        String deviceId,
                                        String appId,
                                        String projectId,
                                        String cachedStrategyVersion,
                                        AdConfigMode configMode) {
        JsonObject request = new JsonObject();
        // debug is sent as a boolean beside config_mode, which carries the same choice as text.
        request.addProperty("debug", configMode == AdConfigMode.DEBUG);
        // Replaced with a fresh value on every dispatch attempt.
        request.addProperty("request_id", "req_" + java.util.UUID.randomUUID());
        if (userId != null) request.addProperty("user_id", userId);
        if (anonymousId != null) request.addProperty("anonymous_id", anonymousId);
        // device_id and its type are sent together and only for a non-empty id; the user and
        // anonymous ids are sent when non-null, even if empty.
        if (deviceId != null && !deviceId.isEmpty()) {
            request.addProperty("device_id", deviceId);
            request.addProperty("device_id_type", "dvid");
        }
        // project_id and the device text fields below fall back to empty strings, while app_id and
        // platform are added as given.
        request.addProperty("project_id", projectId == null ? "" : projectId);
        request.addProperty("app_id", appId);
        request.addProperty("config_mode", configMode.wireValue());
        if (deviceInfo.packageName != null)
            request.addProperty("package_name", deviceInfo.packageName);
        request.addProperty("platform", deviceInfo.platform);

        request.addProperty("os_version", deviceInfo.osVersion != null ? deviceInfo.osVersion : "");
        request.addProperty("app_version", deviceInfo.appVersion != null ? deviceInfo.appVersion : "");
        request.addProperty("sdk_version", deviceInfo.sdkVersion != null ? deviceInfo.sdkVersion : "");
        request.addProperty("sdk_country", deviceInfo.sdkCountry != null ? deviceInfo.sdkCountry : "");
        request.addProperty("install_ts", deviceInfo.installTs);

        if (cachedStrategyVersion != null) {
            request.addProperty("cached_strategy_version", cachedStrategyVersion);
        }

        return request.toString();
    }

    /**
     * A null or empty body, or exactly {} after trimming, returns null and so triggers a retry. A
     * notModified package is accepted without sid; any other package needs sid.
     */
    private StrategyPackage parseResponse(String responseBody) {
        if (responseBody == null || responseBody.isEmpty()
                || "{}".equals(responseBody.trim())) {
            return null;
        }
        StrategyPackage parsed = gson.fromJson(responseBody, StrategyPackage.class);
        if (parsed == null) {
            return null;
        }
        if (parsed.notModified) {
            return parsed;
        }
        if (parsed.sid == null) {
            return null;
        }
        return parsed;
    }

    /**
     * Carries the underlying exception as cause, so onFailure can tell parse problems apart from
     * status and transport errors.
     */
    public static class StrategyParseException extends RuntimeException {
        public StrategyParseException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Counts encoded bytes rather than chars and is used only in log lines.
     */
    private static int utf8Length(String body) {
        return body == null ? 0 : body.getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * The notify helpers catch everything a callback throws, Errors included, so a failing
     * callback is logged and never triggers a retry or a second outcome.
     */
    private static void notifySuccess(FetchCallback callback, StrategyPackage strategyPackage) {
        try {
            callback.onSuccess(strategyPackage);
        } catch (Throwable t) {
            Logger.e(TAG, "Fetch callback threw from onSuccess", t);
        }
    }

    private static void notifyNotModified(FetchCallback callback, StrategyPackage strategyPackage) {
        try {
            callback.onNotModified(strategyPackage);
        } catch (Throwable t) {
            Logger.e(TAG, "Fetch callback threw from onNotModified", t);
        }
    }

    private static void notifyFailure(FetchCallback callback, Exception error) {
        try {
            callback.onFailure(error);
        } catch (Throwable t) {
            Logger.e(TAG, "Fetch callback threw from onFailure", t);
        }
    }
}
