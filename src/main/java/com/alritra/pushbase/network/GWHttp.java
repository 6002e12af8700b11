/*
 * Wraps one HttpURLConnection in a fluent builder. connect opens the connection, and the setters
 * record method, timeouts, charset, headers and body in fields. execute then copies those fields
 * onto the connection and writes the body, and getBody reads the response as text. Setters only
 * take effect if called before execute, and getBody is meant to follow execute on the same
 * instance. The URL of the last connect call is held in a static field shared across instances and
 * is used only for logging.
 */
package com.alritra.pushbase.network;

import com.alritra.pushbase.util.LogUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class GWHttp {
    private HttpURLConnection connection;
    /**
     * Static, so it holds the URL of the most recent connect call made on any instance; getBody
     * logs it.
     */
    private static String connectUrl;
    private Charset charset = Charset.forName("UTF-8");
    private int readTimeout = 10000;
    private int connectTimeout = 10000;
    private String method = "GET";
    private boolean doInput = true;
    /**
     * Stays null until setHeaders finds a Cookie entry; execute skips header setup while it is
     * null.
     */
    private Map<String, String> headers = null;
    /**
     * Request body as text; null means no body is written.
     */
    private String data = null;

    /**
     * Opens but does not yet connect; a URL whose connection is not an HttpURLConnection fails
     * here with ClassCastException.
     */
    public static GWHttp connect(String url) throws IOException {
        connectUrl = url;
        return new GWHttp((HttpURLConnection) new URL(url).openConnection());
    }

    private GWHttp() {
    }

    private GWHttp(HttpURLConnection con) {
        connection = con;
    }

    public GWHttp execute() throws IOException {
        if (headers != null) {
            for (String key : headers.keySet()) {
                connection.setRequestProperty(key, headers.get(key));
            }
        }

        connection.setReadTimeout(readTimeout);
        connection.setConnectTimeout(connectTimeout);
        // Upper-casing lets callers pass "post", as ReportPushToken does.
        connection.setRequestMethod(method.toUpperCase());
        connection.setDoInput(doInput);

        // A body is written only for non-GET methods, so data set on a GET request is ignored.
        // getOutputStream opens the connection itself, which is why the method, timeouts and
        // headers must already be set above.
        if (data != null && !method.equalsIgnoreCase("GET")) {
            connection.setDoOutput(true);
            OutputStream outputStream = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, charset));
            writer.write(this.data);
            writer.flush();
            writer.close();
        }

        // For a GET this is what opens the connection; after a body write the connection is
        // already open.
        connection.connect();
        return this;
    }

    /**
     * Only the first charset name is used, otherwise UTF-8. Lines are joined with their breaks
     * removed, so a multi-line body comes back as one line. Returns null on any read error,
     * including HTTP error statuses, for which getInputStream throws.
     */
    public String getBody(String... charsetNames) {
        String charsetName;
        if (charsetNames.length > 0) {
            charsetName = charsetNames[0];
        } else {
            charsetName = "UTF-8";
        }

        String responseString = "";
        InputStream in = null;
        try {
            in = connection.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, charsetName));

            String line = reader.readLine();
            StringBuilder builder = new StringBuilder();
            while (line != null) {
                builder.append(line);
                line = reader.readLine();
            }
            LogUtils.i("GWHttp URl : " + connectUrl);
            LogUtils.i("GWHttp request params : " + data);
            LogUtils.i("GWHttp response : " + builder.toString());
            responseString = builder.toString();
        } catch (IOException e) {
            e.printStackTrace();
            LogUtils.i("GWHttp response : " + "ERROR");
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        return responseString;
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    /**
     * Used when writing the body and for URL-encoding in setData, so it should be set before
     * setData; an unknown name throws from Charset.forName.
     */
    public GWHttp setCharset(String charset) {
        this.charset = Charset.forName(charset);
        return this;
    }

    public GWHttp setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        return this;
    }

    /**
     * A null or unsupported type leaves data unchanged. A Map becomes key=value pairs joined by
     * '&' in map iteration order, each value URL-encoded, e.g. {a=1, b=2} gives "a=1&b=2".
     */
    public GWHttp setData(Object body) {
        if (body == null) {
            return this;
        }
        if (body instanceof String) {
            this.data = (String) body;
        } else if (body instanceof Map) {
            Map map = (Map) body;
            StringBuilder temp = new StringBuilder();
            for (Object key : map.keySet()) {
                temp.append(key + "=" + encodeValue(map.get(key)) + "&");
            }
            data = temp.toString();
            int length = temp.length();
            data = data.substring(0, length > 0 ? length - 1 : length);
        }
        return this;
    }

    /**
     * Falls back to the raw text if the charset name is not supported by URLEncoder.
     */
    private String encodeValue(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), charset.name());
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    public GWHttp setDoInput(boolean doInput) {
        this.doInput = doInput;
        return this;
    }

    /**
     * Keeps only the Cookie entry and drops every other header; a map without Cookie leaves any
     * earlier headers unchanged.
     */
    public GWHttp setHeaders(Map<String, String> headers) {
        if (headers.containsKey("Cookie")) {
            this.headers = new HashMap<String, String>();
            this.headers.put("Cookie", headers.get("Cookie"));
        }
        return this;
    }

    public GWHttp setMethod(String method) {
        this.method = method;
        return this;
    }

    public GWHttp setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
        return this;
    }

}
