package com.alritra.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the game's back-end servers (game SDK, analytics collector, ad strategy, push):
 * one small HTTP server on loopback. Each endpoint keeps its state in memory and computes its
 * answer from the request; every request is printed. The shipped settings point at PORT.
 */
public class StandInServer {
    public static final int PORT = 18080;

    /** One endpoint: the answer body for a request (query string and body as received). */
    public interface Endpoint {
        String answer(String query, String body) throws Exception;
    }

    private static final Map<String, Endpoint> sEndpoints = new LinkedHashMap<>();
    private static HttpServer sServer;

    /** Serves path (without the leading slash) with endpoint. */
    public static synchronized void register(String path, Endpoint endpoint) {
        sEndpoints.put(path, endpoint);
    }

    public static synchronized void start() throws IOException {
        PushServer.install();
        GaCollector.install();
        AdStrategyServer.install();
        GameSdkServer.install();
        AccountServer.install();
        PayServer.install();
        CertificationServer.install();
        if (sServer != null) {
            return;
        }
        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        sServer.createContext("/", StandInServer::handle);
        sServer.start();
        System.out.println("server: listening on 127.0.0.1:" + PORT);
    }

    /**
     * Stops outside the class lock: handlers run on the server's dispatcher thread, which stop()
     * joins, and a handler takes the lock to find its endpoint.
     */
    public static void stop() {
        HttpServer server;
        synchronized (StandInServer.class) {
            server = sServer;
            sServer = null;
        }
        if (server != null) {
            server.stop(0);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
        String query = exchange.getRequestURI().getRawQuery();
        String body = read(exchange.getRequestBody());
        System.out.println("server: " + exchange.getRequestMethod() + " /" + path
                + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));
        Endpoint endpoint;
        synchronized (StandInServer.class) {
            endpoint = sEndpoints.get(path);
        }
        int status = 200;
        String answer;
        if (endpoint == null) {
            status = 404;
            answer = "{\"code\":404,\"msg\":\"no such endpoint\"}";
        } else {
            try {
                answer = endpoint.answer(query == null ? "" : query, body);
            } catch (Exception e) {
                status = 500;
                answer = "{\"code\":500,\"msg\":\"" + e + "\"}";
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
