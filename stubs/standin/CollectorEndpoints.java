// Stands in for the data collector's server (the dc package's NetworkAPI): the config it fetches
// (/app/time/conf), the heartbeats it sends (/app/time/heartbeat) and the sniff that checks a host
// answers (/app/verify.channel). It keeps what it receives for tests to check.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CollectorEndpoints {

    private static final String JSON = "application/json; charset=utf-8";
    private final List<Map<String, String>> configRequests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<Map<String, String>> heartbeats = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private volatile int recRate = 120;

    public CollectorEndpoints(HttpServer http) {
        http.createContext("/app/time/conf", exchange -> {
            configRequests.add(StandInServer.params(exchange));
            StandInServer.send(exchange, 200, JSON,
                    ("{\"code\":0,\"recEnable\":true,\"recRate\":" + recRate + "}").getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/app/time/heartbeat", exchange -> {
            heartbeats.add(StandInServer.params(exchange));
            StandInServer.send(exchange, 200, JSON, "{\"code\":0}".getBytes(StandardCharsets.UTF_8));
        });
        http.createContext("/app/verify.channel",
                exchange -> StandInServer.send(exchange, 200, JSON, "ok".getBytes(StandardCharsets.UTF_8)));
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
}
