package com.alritra.standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for the push server's token report, POST api/push/ga/report_data.json: the form body
 * (k=v&k=v, values URL-encoded) is kept and printed; a report without a token is refused.
 */
public class PushServer {
    private static final List<Map<String, String>> sReports = new ArrayList<>();

    public static void install() {
        StandInServer.register("api/push/ga/report_data.json", (query, body) -> {
            Map<String, String> report = new LinkedHashMap<>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    report.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String token = report.get("token");
            if (token == null || token.isEmpty() || token.equals("null")) {
                return "{\"code\":1,\"error\":\"no token\"}";
            }
            System.out.println("push: token " + token + " user " + report.get("userId") + " device "
                    + report.get("deviceId") + " type " + report.get("type"));
            synchronized (PushServer.class) {
                sReports.add(report);
            }
            return new JSONObject().put("code", 0).put("token", token).put("userId", report.get("userId")).toString();
        });
    }

    /** The reports received so far, oldest first, each as its form fields. */
    public static synchronized List<Map<String, String>> reports() {
        return new ArrayList<>(sReports);
    }

    public static synchronized void clear() {
        sReports.clear();
    }
}
