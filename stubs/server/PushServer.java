// Local stand-in for the push registration server: GET https://127.0.0.1:8445/push?json=<registration>
// keeps the latest registration ({teams, os, lang, appName, pushToken, appVersion, pushMode,
// pushType}) per pushToken and answers {"status":"OK"}; a bad request gets {"status":"ERROR"}.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class PushServer {
    public static final int PORT = 8445;

    private static final Map<String, Map<String, Object>> REGISTRATIONS = new ConcurrentHashMap<>();
    private static HttpsServer server;

    private PushServer() {
    }

    public static synchronized void start() throws IOException {
        if (server == null) {
            server = Http.start(PORT, PushServer::handle);
        }
    }

    /** What is registered: pushToken -> the latest registration as sent (JSON numbers are Doubles). */
    public static Map<String, Map<String, Object>> registrations() {
        return REGISTRATIONS;
    }

    @SuppressWarnings("unchecked")
    private static void handle(HttpExchange exchange) throws IOException {
        Object registration = null;
        if ("GET".equals(exchange.getRequestMethod()) && "/push".equals(exchange.getRequestURI().getPath())) {
            String json = Http.parameter(exchange.getRequestURI().getRawQuery(), "json");
            try {
                registration = json == null ? null : Http.GSON.fromJson(json, Object.class);
            } catch (RuntimeException e) {
                registration = null;
            }
        }
        if (registration instanceof Map
                && ((Map<?, ?>) registration).get("pushToken") instanceof String
                && !((String) ((Map<?, ?>) registration).get("pushToken")).isEmpty()
                && ((Map<?, ?>) registration).get("teams") instanceof List) {
            Map<String, Object> map = (Map<String, Object>) registration;
            REGISTRATIONS.put((String) map.get("pushToken"), map);
            Http.json(exchange, 200, Map.of("status", "OK"));
        } else {
            Http.json(exchange, 400, Map.of("status", "ERROR"));
        }
    }
}
