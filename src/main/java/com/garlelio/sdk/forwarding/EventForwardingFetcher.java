/*
 * Fetches the event forwarding config from the server, making up to five attempts with exponential
 * backoff. fetch builds one JSON request body, and fetchWithRetry posts it through the Transport.
 * A 2xx response is parsed, normalized and passed to onSuccess. A non-2xx code or a transport
 * failure schedules another attempt through the Scheduler; after the last attempt, onFailure
 * receives the last error. The FetchControl is asked before every post and every retry decision,
 * and once it returns false the fetch stops without calling either callback method.
 */
package com.garlelio.sdk.forwarding;

import com.garlelio.sdk.GarleLioConstants;
import com.garlelio.sdk.device.DeviceInfo;
import com.garlelio.sdk.infra.Logger;
import com.garlelio.sdk.infra.NetworkClient;
import com.garlelio.sdk.infra.ThreadUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.UUID;

final class EventForwardingFetcher {
    interface Callback {
        void onSuccess(EventForwardingConfig config, long fetchedAtMs);

        void onFailure(Exception error);
    }

    interface FetchControl {
        boolean shouldContinue();
    }

    interface Transport {
        void post(String path, String jsonBody, TransportCallback callback);
    }

    interface TransportCallback {
        void onResponse(int code, String responseBody);

        void onFailure(Exception e);
    }

    interface Scheduler {
        void schedule(Runnable task, long delayMs);
    }

    private static final String TAG = "EventForwardingFetcher";
    /**
     * Attempt n waits RETRY_BASE_DELAY_MS * 2^(n-1) before attempt n+1, i.e. 1000, 2000, 4000 and
     * 8000 ms, so a fetch makes at most five posts across about 15 s of waiting.
     */
    private static final int MAX_ATTEMPTS = 5;
    private static final long RETRY_BASE_DELAY_MS = 1000L;

    private final String path;
    private final Transport transport;
    private final Scheduler scheduler;
    private final boolean logRetries;
    private final Gson gson = new Gson();

    /**
     * Posts through NetworkClient with the strategy request headers, schedules retries with
     * ThreadUtil and logs each retry.
     */
    EventForwardingFetcher(String path, NetworkClient networkClient) {
        this(
                path,
                (requestPath, jsonBody, callback) -> networkClient.postAsync(
                        requestPath,
                        jsonBody,
                        GarleLioConstants.STRATEGY_REQUEST_HEADERS,
                        new NetworkClient.Callback() {
                            @Override
                            public void onResponse(int code, String responseBody) {
                                callback.onResponse(code, responseBody);
                            }

                            @Override
                            public void onFailure(IOException e) {
                                callback.onFailure(e);
                            }
                        }
                ),
                ThreadUtil::schedule,
                true
        );
    }

    /**
     * Takes a caller-supplied transport and scheduler; retries are not logged.
     */
    EventForwardingFetcher(String path, Transport transport, Scheduler scheduler) {
        this(path, transport, scheduler, false);
    }

    private EventForwardingFetcher(String path, Transport transport, Scheduler scheduler, boolean logRetries) {
        this.path = path;
        this.transport = transport;
        this.scheduler = scheduler;
        this.logRetries = logRetries;
    }

    void fetch(
            DeviceInfo deviceInfo,
            String garleLioDeviceId,
            String anonymousId,
            String deviceId,
            String appId,
            String projectKey,
            Callback callback
    ) {
        // Uses a control that never cancels.
        fetch(deviceInfo, garleLioDeviceId, anonymousId, deviceId, appId, projectKey, () -> true, callback);
    }

    void fetch(
            DeviceInfo deviceInfo,
            String garleLioDeviceId,
            String anonymousId,
            String deviceId,
            String appId,
            String projectKey,
            FetchControl fetchControl,
            Callback callback
    ) {
        String requestBody = buildRequestBody(
                deviceInfo,
                garleLioDeviceId,
                anonymousId,
                deviceId,
                appId,
                projectKey
        );
        // The body is built once, so every retry resends the same request_id.
        fetchWithRetry(requestBody, 1, fetchControl, callback);
    }

    String buildRequestBody(
            DeviceInfo deviceInfo,
            String garleLioDeviceId,
            String anonymousId,
            String deviceId,
            String appId,
            String projectKey
    ) {
        JsonObject body = new JsonObject();
        body.addProperty("request_id", "req_" + UUID.randomUUID());
        body.addProperty("user_id", garleLioDeviceId);
        // anonymous_id is omitted when null and device_id when null or empty, while project_id
        // falls back to an empty string; deviceInfo must be non-null.
        if (anonymousId != null) {
            body.addProperty("anonymous_id", anonymousId);
        }
        if (deviceId != null && !deviceId.isEmpty()) {
            body.addProperty("device_id", deviceId);
        }
        body.addProperty("project_id", projectKey == null ? "" : projectKey);
        body.addProperty("app_id", appId);
        if (deviceInfo.packageName != null) {
            body.addProperty("package_name", deviceInfo.packageName);
        }
        body.addProperty("platform", deviceInfo.platform);
        body.addProperty("os_version", deviceInfo.osVersion != null ? deviceInfo.osVersion : "");
        body.addProperty("app_version", deviceInfo.appVersion != null ? deviceInfo.appVersion : "");
        body.addProperty("sdk_version", deviceInfo.sdkVersion != null ? deviceInfo.sdkVersion : "");
        body.addProperty("install_ts", deviceInfo.installTs);
        return body.toString();
    }

    private void fetchWithRetry(String requestBody, int attempt, FetchControl fetchControl, Callback callback) {
        // Checking here means a cancelled fetch sends no further requests.
        if (!fetchControl.shouldContinue()) {
            return;
        }
        transport.post(path, requestBody, new TransportCallback() {
            @Override
            public void onResponse(int code, String responseBody) {
                // Only 2xx codes go to parsing; any other code is retried like a transport
                // failure.
                if (code >= 200 && code < 300) {
                    parseSuccess(responseBody, callback);
                } else {
                    retryOrFail(
                            requestBody,
                            attempt,
                            new RuntimeException("Event forwarding request failed with code: " + code),
                            fetchControl,
                            callback
                    );
                }
            }

            @Override
            public void onFailure(Exception e) {
                retryOrFail(requestBody, attempt, e, fetchControl, callback);
            }
        });
    }

    private void parseSuccess(String responseBody, Callback callback) {
        try {
            // A blank body or a null JSON root goes to onFailure without a retry, while a response
            // whose eventForwarding is null normalizes to the disabled config and counts as
            // success.
            if (responseBody == null || responseBody.trim().isEmpty()) {
                throw new IllegalArgumentException("Empty event forwarding response");
            }
            EventForwardingResponse response = gson.fromJson(responseBody, EventForwardingResponse.class);
            if (response == null) {
                throw new IllegalArgumentException("Invalid response root");
            }
            EventForwardingConfig config = EventForwardingConfig.normalize(response.eventForwarding);
            // fetchedAtMs is the wall-clock time after parsing.
            callback.onSuccess(config, System.currentTimeMillis());
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    private void retryOrFail(
            String requestBody,
            int attempt,
            Exception error,
            FetchControl fetchControl,
            Callback callback
    ) {
        // A cancel between attempts ends the fetch silently, even after the final attempt.
        if (!fetchControl.shouldContinue()) {
            return;
        }
        if (attempt >= MAX_ATTEMPTS) {
            callback.onFailure(error);
            return;
        }
        // attempt is 1-based, so the first retry waits 1000 ms, and since it never exceeds 5 the
        // shift stays small.
        long delay = RETRY_BASE_DELAY_MS * (1L << (attempt - 1));
        if (logRetries) {
            Logger.w(TAG, "Retry event forwarding fetch in " + delay + "ms, next attempt=" + (attempt + 1) + "/" + MAX_ATTEMPTS);
        }
        scheduler.schedule(() -> fetchWithRetry(requestBody, attempt + 1, fetchControl, callback), delay);
    }
}
