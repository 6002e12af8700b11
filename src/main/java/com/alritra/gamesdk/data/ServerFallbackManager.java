/*
 * Keeps an ordered list of server hosts and retries failed OkHttp requests against other hosts
 * from that list. preDnsHostNames fills the list from the given URLs and resolves each host on a
 * worker thread. It marks which hosts resolved and reports one overall success or failure event.
 * When a call throws an IOException, the interceptor from getFallbackInterceptor asks
 * findNextHostName for another host and rebuilds the request with it, keeping the rest of the URL.
 * Both list methods are synchronized on the instance, and the resolved flag is volatile because
 * worker threads write it while network threads read it.
 */
package com.alritra.gamesdk.data;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alritra.gamesdk.log.gasdk.GASDKMnanger;
import com.alritra.gamesdk.log.gasdk.SDKParamsBuilder;
import com.alritra.gamesdk.util.SDKLog;
import com.alritra.gamesdk.util.TySdkThreadPool;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class ServerFallbackManager {

    private static final ServerFallbackManager sIns = new ServerFallbackManager();



    private ServerFallbackManager() {}

    public static ServerFallbackManager getInstance() {
        return sIns;
    }

    /**
     * Only an IOException triggers a retry; an HTTP error response is returned as is. The first
     * replacement may jump to any resolved host, but later ones move strictly forward in the list,
     * so the loop always ends. Example with hosts a, b, c where only c resolved: a fails, so c is
     * tried; c fails, the index after c is past the end, and the original exception is rethrown,
     * so b is never tried.
     */
    public Interceptor getFallbackInterceptor() {
        return new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request originRequest = chain.request();

                try {
                    return chain.proceed(originRequest);
                } catch (IOException ex) {
                    // 失败！换 URL 重试
                    HttpUrl originUrl = originRequest.url();
                    String originHostName = originUrl.host();
                    
                    String nextHost = findNextHostName(originHostName, true);
                    SDKLog.d("getFallbackInterceptor, nextHost:" + nextHost);
                    while (nextHost != null) {
                        HttpUrl newHttpUrl = originUrl.newBuilder()
                                .host(nextHost)
                                .build();
                        
                        Request newRequest = originRequest.newBuilder()
                                .url(newHttpUrl)
                                .build();
                        
                        try {
                            // 更换后成功！直接返回。
                            return chain.proceed(newRequest);
                        } catch (IOException e) {
                            // 更换后失败！继续更换尝试。
                            nextHost = findNextHostName(nextHost, false);
                            SDKLog.d("getFallbackInterceptor, nextHost:" + nextHost);
                        }
                    }
                    
                    // The error from the first attempt is rethrown, not the one from the last
                    // replacement host.
                    throw ex;
                }
            }
        };
    }



    /**
     * Order matters, because findNextHostName falls back to the entry right after the failing
     * host.
     */
    private final LinkedList<URLData> mServerUrls = new LinkedList<>();

    /**
     * Fewer than two URLs leaves the list empty, which turns fallback off, since findNextHostName
     * needs at least two entries.
     */
    public synchronized void preDnsHostNames(final List<String> urls) {
        mServerUrls.clear();
        if(null == urls || urls.size() <= 1) {
            return;
        }

        GASDKMnanger.getGASDK().track("sdk_c_req_dns_resolve_start",
                SDKParamsBuilder.newInstance().append("sdk_event_type","normal"));
        
        final Handler myHandler = new Handler(Looper.getMainLooper()) {
            boolean receiveMsg = true;
            // Counts distinct URL strings, matching the number of lookups started below, so a
            // failure is reported only after every lookup has failed.
            int count = new HashSet<>(urls).size();
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The first success closes the handler to later messages, so at most one event is
                // tracked per call. For example, with three URLs, fail, succeed, fail reports one
                // success, while fail, fail, fail reports one failure carrying the last error
                // text.
                if(!receiveMsg){
                    return;
                }
                switch (msg.what) {
                    case 1:
                        receiveMsg = false;
                        reportSucc((String) msg.obj);
                        break;
                    case 2:
                        if(--count == 0){
                            reportFail((String) msg.obj);
                        }
                        break;
                }
            }
        };

        List<String> addedUrls = new LinkedList<>();
        for (int i = 0; i < urls.size(); i++) {
            // Exact-string duplicates are skipped, so each URL gets one entry and one lookup.
            if(addedUrls.contains(urls.get(i))) {
                continue;
            }
            addedUrls.add(urls.get(i));
            
            final URLData urlData = new URLData();
            urlData.originalUrl = urls.get(i);
            // A URL that cannot be parsed is logged and still added to the list, with a null host.
            try {
                urlData.host = new URL(urlData.originalUrl).getHost();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The entry is added before its lookup starts, so findNextHostName can return it while
            // it is still unresolved.
            mServerUrls.add(urlData);

            TySdkThreadPool.executeTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String host = urlData.host;

                        final InetAddress address = InetAddress.getByName(host);
                        // Message 1 carries the host on success. Message 2 carries error text,
                        // which reportFail forwards as the event's error message.
                        if (address != null) {
                            urlData.resolved = true;
                            myHandler.sendMessage(Message.obtain(myHandler, 1, host));
                        } else {
                            myHandler.sendMessage(Message.obtain(myHandler, 2, "null address"));
                        }

                        SDKLog.d("URL:" + urlData.originalUrl + ",IP Address: " + address);
                        SDKLog.d("RealHost:" + host + ",IP Address: " + address);
                    } catch (Exception e) {
                        urlData.resolved = false;
                        myHandler.sendMessage(Message.obtain(myHandler, 2, String.valueOf(e)));
                        SDKLog.e("Host:" + urlData.originalUrl + ", e:" + e);
                    }
                }
            });
        }
    }
    
    private void reportFail(String errmsg) {
        GASDKMnanger.getGASDK().track("sdk_c_req_dns_resolve_fail",
                SDKParamsBuilder.newInstance().append("sdk_error_msg",errmsg)
                        .append("sdk_error_code","defualt_params")
                        .append("sdk_event_type","abnormal"));
    }

    private void reportSucc(String url) {
        GASDKMnanger.getGASDK().track("sdk_c_req_dns_resolve_succ",
                SDKParamsBuilder.newInstance().append("sdk_url",url)
                        .append("sdk_event_type","normal"));
    }

    /**
     * Returns null when there are fewer than two entries or the host is not in the list. With
     * preferResolved set, the scan starts at the second entry and returns the first resolved host
     * other than the origin. Otherwise, or when none is resolved, it returns the entry right after
     * the origin, or null when the origin is last.
     */
    private synchronized String findNextHostName(String originHost, boolean preferResolved) {
        if (mServerUrls.size() < 2) {
            return null;
        }
        
        int originIndex = -1;
        for (int i = 0; i < mServerUrls.size(); i++) {
            if (originHost.equals(mServerUrls.get(i).host)) {
                originIndex = i;
                break;
            }
        }
        
        if (originIndex < 0) {
            return null;
        }
        
        // 优先找已 resolved 过的
        if (preferResolved) {
            for (int i = 1; i < mServerUrls.size(); i++) {
                if (i != originIndex && mServerUrls.get(i).resolved) {
                    return mServerUrls.get(i).host;
                }
            }
        }
        
        // 没找到，则返回下一个
        int nextIndex = originIndex + 1;
        if (nextIndex < mServerUrls.size()) {
            return mServerUrls.get(nextIndex).host;
        }
        
        // 下一个也没有了
        return null;
    }

    /**
     * host is parsed from originalUrl; resolved is set by the lookup task and read by
     * findNextHostName.
     */
    private static class URLData {
        String originalUrl;
        String host;
        volatile boolean resolved;
    }
}
