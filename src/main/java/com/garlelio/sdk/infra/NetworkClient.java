/*
 * Sends JSON POST requests through one shared OkHttp client, either queued on OkHttp's dispatcher
 * or blocking the calling thread. Relative paths are joined onto a base URL that init copies from
 * the SDK config or that setBaseUrl sets. The async path builds the request with optional headers
 * and reports each outcome to a NetworkCallback, logging and swallowing any exception the callback
 * throws. Callback adapts that callback to status-and-body methods.
 */
package com.garlelio.sdk.infra;

import com.garlelio.sdk.GarleLioConfig;
import com.garlelio.sdk.context.GarleLioContextManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Lightweight HTTP client wrapper around OkHttp.
 *
 * <p>Provides async and synchronous JSON POST. Async responses are delivered
 * on the OkHttp dispatcher threads (not the main thread).</p>
 */
public final class NetworkClient {

    private static final String TAG = "NetworkClient";
    private static final NetworkClient INSTANCE = new NetworkClient();
    private static final MediaType JSON =
            MediaType.parse("application/json; charset=utf-8");

    private final OkHttpClient client;
    private String baseUrl;

    private NetworkClient() {
        // The one client is shared by every call, so these limits apply to each request: 10 s to
        // connect and 15 s between reads or writes.
        this.client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .writeTimeout(15, TimeUnit.SECONDS)
                .build();
    }

    public static NetworkClient getInstance() {
        return INSTANCE;
    }

    /**
     * Take the base URL from the SDK config, if a config is available.
     */
    public void init() {
        GarleLioConfig config = GarleLioContextManager.getInstance().getConfig();
        if (config != null) {
            this.baseUrl = config.getBaseUrl();
        }
    }

    /**
     * Set the base URL directly.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Async POST. Safe to call from main thread.
     *
     * @param path     endpoint path, appended to the base URL
     * @param jsonBody JSON request body
     * @param callback response callback (called on OkHttp thread)
     */
    public void postAsync(String path, String jsonBody, NetworkCallback callback) {
        postAsync(path, jsonBody, null, callback);
    }

    public void postAsync(String path, String jsonBody,
                           Map<String, String> headers, NetworkCallback callback) {
        // With no base URL, this falls back to a fixed default host, unlike postSync.
        String url = (baseUrl != null ? baseUrl : "https://sdk-api.example/") + path;
        postAbsoluteAsync(url, jsonBody, headers, callback);
    }

    public void postAbsoluteAsync(String url, String jsonBody, NetworkCallback callback) {
        postAbsoluteAsync(url, jsonBody, null, callback);
    }

    /**
     * Both public async overloads end here; url must already be absolute.
     */
    private void postAbsoluteAsync(String url, String jsonBody,
                                    Map<String, String> headers, NetworkCallback callback) {
        RequestBody body = RequestBody.create(JSON, jsonBody);
        Request.Builder requestBuilder = new Request.Builder()
                .url(url)
                .post(body);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // header() replaces any value already set under that name instead of adding a
                // second one.
                requestBuilder.header(header.getKey(), header.getValue());
            }
        }
        Request request = requestBuilder.build();

        client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Covers connection, timeout and cancellation errors; no HTTP status exists in
                // this case.
                Logger.e(TAG, "Request failed: " + url, e);
                notifyFailure(callback, e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Closing the response releases its connection even when reading the body throws.
                try (Response resp = response) {
                    String responseBody = resp.body() != null
                            ? resp.body().string() : null;
                    // Any status, including 4xx and 5xx, arrives here as a response; callers check
                    // isSuccess.
                    notifyResponse(callback, new NetworkResponse(resp.code(), responseBody));
                } catch (IOException e) {
                    Logger.e(TAG, "Failed to read response: " + url, e);
                    // A failure can therefore follow a received HTTP status if the body could not
                    // be read.
                    notifyFailure(callback, e);
                }
            }
        });
    }

    private static void notifyResponse(NetworkCallback callback, NetworkResponse response) {
        // A null callback makes the call fire-and-forget.
        if (callback == null) return;
        // Catching Throwable keeps a faulty callback from propagating out of the OkHttp dispatcher
        // thread.
        try {
            callback.onResponse(response);
        } catch (Throwable t) {
            Logger.e(TAG, "Network callback threw from onResponse", t);
        }
    }

    private static void notifyFailure(NetworkCallback callback, Exception e) {
        if (callback == null) return;
        try {
            callback.onFailure(e);
        } catch (Throwable t) {
            Logger.e(TAG, "Network callback threw from onFailure", t);
        }
    }

    /**
     * Synchronous POST. Blocks the calling thread. Do NOT call from main thread.
     */
    public NetworkResponse postSync(String path, String jsonBody) throws IOException {
        // With no base URL, only the raw path is used, so it must then be a full URL.
        String url = (baseUrl != null ? baseUrl : "") + path;
        RequestBody body = RequestBody.create(JSON, jsonBody);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        // Network errors propagate as IOException; HTTP error statuses come back as a normal
        // NetworkResponse.
        try (Response response = client.newCall(request).execute()) {
            String responseBody = response.body() != null
                    ? response.body().string() : null;
            return new NetworkResponse(response.code(), responseBody);
        }
    }

    /**
     * Network response wrapper.
     */
    public static class NetworkResponse {
        public final int code;
        public final String body;

        public NetworkResponse(int code, String body) {
            this.code = code;
            this.body = body;
        }

        public boolean isSuccess() {
            // Only 2xx counts as success: 204 gives true, while 304 and 404 give false.
            return code >= 200 && code < 300;
        }
    }

    /**
     * Async network callback. Called on OkHttp dispatcher thread.
     */
    public interface NetworkCallback {
        void onResponse(NetworkResponse response);
        void onFailure(Exception e);
    }

    /** The fetchers' callback: every response as status and body (onSuccess or onResponse). */
    public interface Callback extends NetworkCallback {
        default void onSuccess(int code, String body) {}
        default void onResponse(int code, String body) {}
        default void onFailure(IOException e) {}
        /**
         * Every response, whatever its status, reaches both onSuccess and onResponse, so an
         * implementer should override only one to avoid handling it twice.
         */
        @Override default void onResponse(NetworkResponse r) { onSuccess(r.code, r.body); onResponse(r.code, r.body); }
        /**
         * This client only passes IOExceptions, which go through unchanged; any other exception is
         * wrapped as the cause of a new IOException.
         */
        @Override default void onFailure(Exception e) { onFailure(e instanceof IOException ? (IOException) e : new IOException(e)); }
    }
}
