/*
 * Buffers analytics events in a database and uploads them in batches by HTTP POST, with one
 * instance per application context. The work runs on two background HandlerThreads. The database
 * handler stores events, pulls a batch, and then either deletes the sent rows or schedules a
 * retry, depending on the outcome. The network handler only sends the batch and reports back.
 * Flush state lives only on the database thread, and isFlushing stops a new batch being pulled
 * while one is out. init sets the server URL and arms the startup and network-return triggers;
 * without it, uploads use the internal base URL and start only when an insert queues a flush.
 */
package com.calrivik.log.message;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.calrivik.log.adapter.DbAdapter;
import com.calrivik.log.ebarton.BaseUrl;
import com.calrivik.log.exceptions.ConnectErrorException;
import com.calrivik.log.utils.GASDKLog;
import com.calrivik.log.utils.NetworkUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * @Description: queues GA events in the database and uploads them to the server
 */
public class AnalyticsMessages {

    private static final String TAG = "GA.AnalyticsMessages";

    private final Context mContext;

    /**
     * Set by init to the base URL plus HOST; if it is still empty at send time, it is filled from
     * BaseUrl.INTERNAL.
     */
    private String serverUrl;

    /**
     * Appended with no separator, so the base URL given to init has to carry its own trailing
     * slash.
     */
    private static final String HOST = "api/bilog5/ga";

    /**
     * Keyed by application context, so every Context of one app shares a single instance and its
     * two threads; access is guarded by synchronizing on the map itself.
     */
    private static final Map<Context, AnalyticsMessages> S_INSTANCES = new HashMap<>();

    // logical threads
    private Handler mDbHandler;
    /**
     * Receives only MSG_SEND; each result goes back to mDbHandler as MSG_DELETE or MSG_FLUSH_DONE.
     */
    private Handler mNetHandler;

    private HandlerThread mDbThread;
    private HandlerThread mNetThread;


    /**
     * Codes handled by mDbHandler; MSG_SEND goes to the separate mNetHandler queue, so its value
     * cannot clash with these.
     */
    private static final int MSG_INSERT = 1;
    private static final int MSG_FLUSH = 2;
    private static final int MSG_DELETE = 3;
    private static final int MSG_DELETE_ALL = 4;
    private static final int MSG_FLUSH_DONE = 5;
    private static final int MSG_EXTERNAL_TRIGGER = 6;
    private static final int MSG_SEND = 100;

    /**
     * Flush delays: STARTUP applies after init and NETWORK after connectivity returns. A failed
     * send waits RETRY_BASE_MS, doubled on each attempt, for at most MAX_RETRY attempts.
     */
    private static final long STARTUP_FLUSH_DELAY_MS = 3_000L;
    private static final long NETWORK_FLUSH_DELAY_MS = 1_000L;
    private static final long RETRY_BASE_MS = 2000L;
    private static final int MAX_RETRY = 5;

    /**
     * Read and set under synchronized(this) in init, so the connectivity callback is registered
     * once even if init is called repeatedly.
     */
    private boolean mNetworkCallbackRegistered = false;


    private final DbAdapter mDbAdapter;


    /**
     * Instances come only from getInstance, and the threads start here, before init has been
     * called.
     */
    private AnalyticsMessages(Context context) {
        mContext = context;
        mDbAdapter = DbAdapter.getInstance();
        initThreads();
    }

    /**
     * Start DB and network threads;
     */
    private void initThreads() {

        // Both threads run at minimum priority and last for the life of the instance; nothing in
        // this class quits them.
        mDbThread = new HandlerThread("ga.analytics-db", Thread.MIN_PRIORITY);
        mDbThread.start();

        mNetThread = new HandlerThread("ga.analytics-net", Thread.MIN_PRIORITY);
        mNetThread.start();

        mDbHandler = new Handler(mDbThread.getLooper()) {
            // Only this handler's looper touches these fields, so they need no locking. isFlushing
            // stays true from the moment a batch goes to the network thread until MSG_DELETE or
            // MSG_FLUSH_DONE comes back.
            private boolean isFlushing = false;
            private int mRetryCount = 0;

            @Override
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case MSG_EXTERNAL_TRIGGER: {
                            // An outside trigger (startup or network return) restarts the backoff
                            // and replaces any pending, possibly long-delayed, retry with an
                            // immediate flush.
                            mRetryCount = 0;
                            removeMessages(MSG_FLUSH);
                            sendEmptyMessage(MSG_FLUSH);
                            break;
                        }
                        case MSG_INSERT: {

                             JSONObject eventsObject = (JSONObject) msg.obj;
                             if (eventsObject == null) {
                                  break;
                             }
                            int ret = mDbAdapter.addJSON(eventsObject);
                            // A negative result means the event was not stored, so no flush is
                            // queued for it; otherwise a flush is queued unless one is already
                            // pending.
                            if (ret < 0) {
                                GASDKLog.d(TAG, "Failed to enqueue the event, ret=" + ret);
                            }else if (!hasMessages(MSG_FLUSH)) {
                                sendEmptyMessage(MSG_FLUSH);
                            }

                            break;
                        }

                        case MSG_FLUSH: {
                            // A batch is already out, and the reply that ends it decides whether
                            // to flush again.
                            if (isFlushing) {
                                return;
                            }
                            // Nothing is rescheduled while offline; the network callback's
                            // MSG_EXTERNAL_TRIGGER restarts flushing once a connection is back.
                            if (!NetworkUtil.isNetworkConnected(mContext)) {
                                GASDKLog.i(TAG, "Please check your network ！！！");
                                return;
                            }

                            String[] eventsData;
                            // Element 0 of the returned array becomes the id given to
                            // cleanupEvents, and element 1 becomes the POST body; null means there
                            // is nothing to send.
                            eventsData = mDbAdapter.generateDataString("events", 10);
                            if (eventsData != null) {
                                isFlushing = true;
                                GASDKLog.d("MSG_FLUSH, eventsData id :" + eventsData[0]);
                                Message m = Message.obtain(mNetHandler, MSG_SEND, eventsData);
                                mNetHandler.sendMessage(m);

                            } else {
                                GASDKLog.d("MSG_FLUSH, eventsData is NULL");
                            }
                            break;
                        }
                        case MSG_DELETE: {
                            String id = (String) msg.obj;
                            GASDKLog.d("MSG_DELETE, eventsData lastId :" + id);
                            // Flush state is reset whatever cleanupEvents returns, so a bad delete
                            // cannot leave the queue blocked.
                            int ret = mDbAdapter.cleanupEvents(id);
                            isFlushing = false;
                            mRetryCount = 0;
                            if (ret == -1) {
                                GASDKLog.i(TAG, "cleanupEvents failed for lastId=" + id
                                        + ", skip immediate flush to avoid duplicates");
                                break;
                            }
                            // A positive result starts the next batch straight away; zero ends the
                            // chain until the next insert or trigger.
                            if (ret > 0 && !hasMessages(MSG_FLUSH)) {
                                sendEmptyMessage(MSG_FLUSH);
                            }
                            break;
                        }
                        case MSG_DELETE_ALL: {
                            mDbAdapter.deleteAllEvents();
                            break;
                        }

                        case MSG_FLUSH_DONE: {
                            isFlushing = false;
                            // Backoff: RETRY_BASE_MS shifted left by the count gives waits of
                            // 2000, 4000, 8000, 16000 and 32000 ms for retries 1 to 5. After that,
                            // an insert still flushes, but a failure gets no retry, because only
                            // MSG_EXTERNAL_TRIGGER or a delete resets the count.
                            if (mRetryCount < MAX_RETRY) {
                                long delay = RETRY_BASE_MS << mRetryCount;
                                mRetryCount++;
                                // Drops any earlier pending flush so that only this delayed retry
                                // stays queued.
                                removeMessages(MSG_FLUSH);
                                sendEmptyMessageDelayed(MSG_FLUSH, delay);
                                GASDKLog.d(TAG, "flush failed, retry #" + mRetryCount + " in " + delay + "ms");
                            } else {
                                GASDKLog.d(TAG, "flush failed, retry limit reached, wait for next trigger");
                            }
                            break;
                        }
                    }

                } catch (final Throwable e) {
                    GASDKLog.i(TAG, "DbHandler threw an exception: " + e);
                    // Resetting isFlushing keeps one failed step from blocking every later flush;
                    // the message that threw is simply dropped.
                    isFlushing = false;
                }
            }
        };

        mNetHandler = new Handler(mNetThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_SEND: {
                        boolean sendSuccessful = false;
                        String[] eventsData = null;
                        try {
                            // The finally block always answers the database thread, so isFlushing
                            // is cleared on every path out of MSG_SEND.
                            eventsData = (String[]) msg.obj;
                            sendSuccessful = doSend(eventsData);
                        } catch (final Throwable throwable) {
                            GASDKLog.i(TAG, "NetHandler threw an exception: " + throwable);
                        } finally {
                            // A failure or a missing batch goes to the retry path; only a
                            // successful send leads to a delete, using element 0 as the id.
                            if (!sendSuccessful || eventsData == null || eventsData.length <= 0) {
                                mDbHandler.sendEmptyMessage(MSG_FLUSH_DONE);
                                return;
                            }
                            String lastId = eventsData[0];
                            mDbHandler.sendMessage(Message.obtain(mDbHandler, MSG_DELETE, lastId));
                        }

                        break;
                    }
                }
            }
        };
    }

    public static AnalyticsMessages getInstance(Context messageContext) {
        synchronized (S_INSTANCES) {
            // Only the application context is stored, so a caller's Activity is not retained and
            // every caller in the app gets the same instance.
            Context appContext = messageContext.getApplicationContext();
            AnalyticsMessages ret;
            if (!S_INSTANCES.containsKey(appContext)) {
                ret = new AnalyticsMessages(appContext);
                S_INSTANCES.put(appContext, ret);
            } else {
                ret = S_INSTANCES.get(appContext);
            }
            return ret;
        }
    }

    /**
     * Each call replaces the URL and moves the single startup trigger 3 s ahead, while the network
     * callback is registered only on the first call.
     */
    public void init(String baseUrl) {
        serverUrl = baseUrl + HOST;
        if (mDbHandler != null) {
            mDbHandler.removeMessages(MSG_EXTERNAL_TRIGGER);
            mDbHandler.sendEmptyMessageDelayed(MSG_EXTERNAL_TRIGGER, STARTUP_FLUSH_DELAY_MS);
        }
        synchronized (this) {
            if (!mNetworkCallbackRegistered) {
                mNetworkCallbackRegistered = true;
                registerNetworkCallback();
            }
        }
    }

    private void registerNetworkCallback() {
        try {
            ConnectivityManager cm = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }
            NetworkRequest request = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            cm.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // The hasMessages check stops repeated onAvailable calls from stacking
                    // triggers.
                    if (mDbHandler != null && !mDbHandler.hasMessages(MSG_EXTERNAL_TRIGGER)) {
                        mDbHandler.sendEmptyMessageDelayed(MSG_EXTERNAL_TRIGGER, NETWORK_FLUSH_DELAY_MS);
                    }
                }
            });
        } catch (Throwable e) {
            // On failure, nothing is retried here; uploads then resume only from inserts and
            // init's startup trigger.
            GASDKLog.i(TAG, "registerNetworkCallback failed: " + e);
        }
    }

    // 给线程加消息
    public void enqueueEventMessage(JSONObject eventsJson) {
        // Null events are dropped; the database insert runs later on the database thread, so the
        // caller never waits on storage.
        if (eventsJson == null || mDbHandler == null) {
            return;
        }
        try {
            Message eventsMessage = Message.obtain(mDbHandler, MSG_INSERT, eventsJson);
            mDbHandler.sendMessage(eventsMessage);
        } catch (Throwable throwable) {
            GASDKLog.i(TAG, "enqueueEventMessage failed: " + throwable);
        }

    }


    /**
     * Queued behind inserts already sent to the database thread, so those events are removed too;
     * later inserts are kept.
     */
    public void deleteAll() {
        if (mDbHandler != null) {
            mDbHandler.sendEmptyMessage(MSG_DELETE_ALL);
        }
    }

    private boolean doSend(String[] eventsData) {
        // A batch with fewer than two entries has no body element; it, and any exception, return
        // false, which the network handler turns into a retry.
        if (eventsData == null || eventsData.length < 2) {
            return false;
        }
        try {
            sendHttpRequest(eventsData);
            return true;
        } catch (final ConnectErrorException e) {
            String message = "Connection error: " + e.getMessage();
            GASDKLog.i(TAG, message);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void sendHttpRequest(String[] eventsData) throws ConnectErrorException {
        // Covers the case where init has not run; in either case, only element 1, the body, is
        // sent.
        if (TextUtils.isEmpty(serverUrl)) {
            serverUrl = BaseUrl.INTERNAL.getBaseUrl() + HOST;
        }

        sendHttpRequest(serverUrl, eventsData[1]);
    }


    private void sendHttpRequest(String serverUrl, String data) throws ConnectErrorException {
        HttpURLConnection connection = null;
        InputStream in = null;
        OutputStream out = null;
        BufferedOutputStream bout = null;
        boolean tempLoggingEnabled = GASDKLog.bLog();
        if (tempLoggingEnabled) {
            GASDKLog.i(TAG, "--------------------------------- server url:" + serverUrl + "\n");
        }
        final long startTime = tempLoggingEnabled ? System.currentTimeMillis() : 0;
        try {
            final URL url = new URL(serverUrl);
            connection = (HttpURLConnection) url.openConnection();

            if (null != connection) {
                // Redirects are not followed, so a 3xx reply is taken as it is and, being below
                // 500, does not fail the send.
                connection.setInstanceFollowRedirects(false);
                // 输入参数
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // The batch string is sent as the form body in UTF-8, with 10 s limits on both
                // connect and read.
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setReadTimeout(10 * 1000);
                connection.setConnectTimeout(10 * 1000);
                connection.connect();
                out = connection.getOutputStream();
                bout = new BufferedOutputStream(out);
                bout.write(data.getBytes(StandardCharsets.UTF_8));
                bout.flush();

                // HttpURLConnection throws FileNotFoundException from getInputStream for error
                // codes such as 404; the error stream then supplies the body.
                try {
                    in = connection.getInputStream();
                } catch (final FileNotFoundException e) {
                    in = connection.getErrorStream();
                }

                final byte[] responseBody = slurp(in);
                // in is set to null after closing, so closeStream does not close it a second time.
                in.close();
                in = null;
                // A server error (5xx) is a failed send and the batch stays for the retry; any
                // other response, a 4xx refusal of the batch included, lets the batch be deleted.
                int responseCode = connection.getResponseCode();
                if (tempLoggingEnabled && 200 != responseCode) {
                    GASDKLog.printJson(TAG, data, "invalid message");
                }

                if (tempLoggingEnabled) {

                    final String response = new String(responseBody, StandardCharsets.UTF_8);
                    final long endTime = System.currentTimeMillis();
                    GASDKLog.d(TAG, "\n========================================GA Log========================================\n" + data);
                    GASDKLog.d(TAG, "\n========================================GA Log========================================\n\n");
                    GASDKLog.i(TAG, "---------------------------------ret_content: " + response);
                    GASDKLog.i(TAG, "---------------------------------ret_code: " + responseCode);
                    GASDKLog.i(TAG, "---------------------------------time: " + (endTime - startTime));
                }

                // Thrown inside the try, so it is wrapped as ConnectErrorException like any other
                // failure, and doSend reports false.
                if (responseCode >= 500) {
                    throw new IOException("Unexpected response code: " + responseCode);
                }

            } else if (tempLoggingEnabled) {
                // A null connection falls through without an exception, so this send returns
                // normally and counts as successful.
                GASDKLog.i(TAG, "can not connect " + url + ", it shouldn't happen");
            }

        } catch (final Exception e) {
            e.printStackTrace();
            throw new ConnectErrorException(e);
        } finally {
            // Runs on both success and failure, releasing the streams and the connection.
            closeStream(bout, out, in, connection);
        }
    }

    /**
     * Reads the stream to its end in 8 KB chunks and returns every byte; the caller closes the
     * stream.
     */
    private byte[] slurp(final InputStream inputStream)
            throws IOException {

        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int nRead;
        byte[] data = new byte[8192];

        while ((nRead = inputStream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, nRead);
        }
        buffer.flush();
        return buffer.toByteArray();
    }

    /**
     * Each resource is closed in its own try, so a failure on one is logged and the rest still
     * close. The buffered stream goes first so its bytes reach out before out is closed.
     */
    private void closeStream(BufferedOutputStream bout, OutputStream out, InputStream in, HttpURLConnection connection) {
        if (null != bout) {
            try {
                bout.close();
            } catch (final Exception e) {
                GASDKLog.i(TAG, e.getMessage());
            }
        }
        if (null != out) {
            try {
                out.close();
            } catch (final Exception e) {
                GASDKLog.i(TAG, e.getMessage());
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (final Exception e) {
                GASDKLog.i(TAG, e.getMessage());
            }
        }
        if (connection != null) {
            try {
                connection.disconnect();
            } catch (Exception e) {
                GASDKLog.i(TAG, e.getMessage());
            }
        }
    }
}
