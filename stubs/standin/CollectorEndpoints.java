// Stands in for the data collector's server (the dc package's NetworkAPI): the config it fetches
// (/app/time/conf), the heartbeats it sends (/app/time/heartbeat) and the sniff that checks a host
// answers (/app/verify.channel). It keeps what it receives for tests to check.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CollectorEndpoints {

    private final List<Map<String, String>> configRequests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<Map<String, String>> heartbeats = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private volatile int recRate = 120;
    private volatile boolean recEnable = true;

    public CollectorEndpoints(HttpServer http) {
        http.createContext("/app/time/conf", exchange -> {
            configRequests.add(form(exchange));
            answer(exchange, "{\"code\":0,\"recEnable\":" + recEnable + ",\"recRate\":" + recRate + "}");
        });
        http.createContext("/app/time/heartbeat", exchange -> {
            heartbeats.add(form(exchange));
            answer(exchange, "{\"code\":0}");
        });
        http.createContext("/app/verify.channel", exchange -> answer(exchange, "ok"));
    }

    /** Form parameters of each heartbeat received, in order. */
    public List<Map<String, String>> heartbeats() {
        synchronized (heartbeats) {
            return new ArrayList<>(heartbeats);
        }
    }

    /** Form parameters of each config request received, in order. */
    public List<Map<String, String>> configRequests() {
        synchronized (configRequests) {
            return new ArrayList<>(configRequests);
        }
    }

    /** Heartbeat interval the config answers, in seconds. */
    public void setRecRate(int seconds) {
        recRate = seconds;
    }

    public void setRecEnable(boolean enable) {
        recEnable = enable;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        }
        Map<String, String> params = new LinkedHashMap<>();
        String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return params;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
