/*
 * Supplies an estimate of the server's current time in milliseconds through SDKCallBack.Base1,
 * fetching it once and then extrapolating locally. State moves from EMPTY to LOADING on the first
 * request, from LOADING to READY on a valid response, and back to EMPTY on any failure so the next
 * call retries. Shared fields are read and written under lock, while callbacks and the network
 * request run outside it. Success reports code 0 with the time as a decimal string; failures
 * report 1003, 1004 or 1005 with a message.
 */
package com.alritra.gamesdk.util;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alritra.gamesdk.api.SDKCallBack;
import com.alritra.gamesdk.api.SDKWrapper;
import com.alritra.gamesdk.data.ApiHelper;

import java.net.SocketTimeoutException;

import org.json.JSONObject;

import rx.Subscriber;

public final class ServerTimeManager {

    private static final String PATH = "open/v4/tools/sdk/server/time";
    private static final ServerTimeManager INSTANCE = new ServerTimeManager();

    public static ServerTimeManager getInstance() {
        return INSTANCE;
    }

    private final Object lock = new Object();

    /**
     * EMPTY means no request is running and no sync exists; LOADING means one request is in
     * flight; READY means the two sync fields are valid.
     */
    private State state = State.EMPTY;

    /**
     * Only one pending caller is kept; a call made while LOADING replaces it, and the replaced
     * callback is never invoked.
     */
    private SDKCallBack.Base1 latestCallback;
    private long requestStartedAtMs;
    private long serverTimeAtSyncMs;
    private long elapsedRealtimeAtSyncMs;

    private ServerTimeManager() {
    }

    public void getServerTime(SDKCallBack.Base1 callback) {
        SDKCallBack.Base1 cachedCallback = null;
        long serverTime = 0L;
        boolean shouldRequest = false;
        synchronized (lock) {
            latestCallback = callback;
            // When READY, the answer is computed locally and no request is sent.
            if (state == State.READY) {
                cachedCallback = latestCallback;
                latestCallback = null;
                serverTime = currentServerTimeLocked();
            } else if (state == State.EMPTY) {
                state = State.LOADING;
                requestStartedAtMs = SystemClock.elapsedRealtime();
                shouldRequest = true;
            }
        }
        // Callbacks and the request run after leaving the lock, so a callback can call
        // getServerTime again without deadlocking.
        if (cachedCallback != null) {
            cachedCallback.callback(0, String.valueOf(serverTime));
        }
        if (shouldRequest) {
            requestServerTime();
        }
    }

    private void requestServerTime() {
        String server = SDKWrapper.getInstance().getServer();
        // An empty server url fails at once with 1005 and resets the state to EMPTY.
        if (TextUtils.isEmpty(server)) {
            finishFailure(1005, "server url is empty");
            return;
        }
        try {
            ApiHelper.getInstance().get(server + PATH, new Bundle(), false, 0)
                    .subscribe(new Subscriber<JSONObject>() {
                        @Override
                        public void onNext(JSONObject jsonObject) {
                            JSONObject result = jsonObject == null
                                    ? null : jsonObject.optJSONObject("result");
                            int code = result == null ? -1 : result.optInt("code", -1);
                            // Only a "result" object with code 0 and a non-null "time" counts as
                            // valid; otherwise the server's message, or a default text, is
                            // reported with 1005.
                            if (result == null || code != 0 || !result.has("time") || result.isNull("time")) {
                                finishFailure(1005, result == null
                                        ? "invalid server time response"
                                        : result.optString("message", "server time request failed"));
                                return;
                            }
                            long serverTime = result.optLong("time");
                            // optLong yields 0 for values it cannot read, and those are rejected
                            // here along with negatives.
                            if (serverTime <= 0L) {
                                finishFailure(1005, "invalid server time response");
                                return;
                            }
                            finishSuccess(serverTime);
                        }

                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            int errorCode = getErrorCode(e);
                            finishFailure(errorCode, e == null ? "request server time failed" : String.valueOf(e.getMessage()));
                        }
                    });
        } catch (Throwable throwable) {
            finishFailure(getErrorCode(throwable), String.valueOf(throwable.getMessage()));
        }
    }

    private void finishSuccess(long serverTime) {
        SDKCallBack.Base1 cachedCallback;
        long serverTimeNow;
        synchronized (lock) {
            long finishedAtMs = SystemClock.elapsedRealtime();
            // Half the round trip is added on the assumption the server stamped the time midway.
            // For example, a start at elapsed 1000 and an end at 1400 give latency 400, so server
            // time T is stored as T+200, anchored at 1400.
            long latency = Math.max(0L, finishedAtMs - requestStartedAtMs);
            serverTimeAtSyncMs = serverTime + latency / 2L;
            elapsedRealtimeAtSyncMs = finishedAtMs;
            state = State.READY;
            serverTimeNow = currentServerTimeLocked();
            cachedCallback = latestCallback;
            latestCallback = null;
        }
        if (cachedCallback != null) {
            cachedCallback.callback(0, String.valueOf(serverTimeNow));
        }
    }

    private void finishFailure(int errorCode, String errorMsg) {
        SDKCallBack.Base1 cachedCallback;
        synchronized (lock) {
            // Resetting to EMPTY lets the next getServerTime start a fresh request.
            state = State.EMPTY;
            cachedCallback = latestCallback;
            latestCallback = null;
        }
        if (cachedCallback != null) {
            cachedCallback.callback(errorCode, errorMsg);
        }
    }

    private long currentServerTimeLocked() {
        // elapsedRealtime is monotonic and keeps counting through sleep, so the estimate ignores
        // changes to the device clock. For example, 5000 ms after the sync above it returns
        // T+5200.
        return serverTimeAtSyncMs + (SystemClock.elapsedRealtime() - elapsedRealtimeAtSyncMs);
    }

    // 1003: timeout, 1004: network error, 1005: other failure
    private int getErrorCode(Throwable throwable) {
        // Walks the cause chain, and the first match wins: a timeout anywhere gives 1003, a
        // network error gives 1004, anything else 1005.
        Throwable current = throwable;
        while (current != null) {
            if (current instanceof SocketTimeoutException) {
                return 1003;
            }
            if (SDKWrapper.getInstance().isNetWorkError(current)) {
                return 1004;
            }
            current = current.getCause();
        }
        return 1005;
    }

    private enum State {
        EMPTY,
        LOADING,
        READY
    }
}
