/*
 * Stand-in for Amplitude's HTTP API, on this machine's loopback at the URL of
 * Amplitude.properties. It takes the batch POST that the module sends, checks its form, and
 * answers with the number of events it took, printing each one on standard output.
 */
package standin;

import com.elnero.analytics.AmplitudeProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AmplitudeServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final HttpServer server;
    private final List<JsonNode> requests = new CopyOnWriteArrayList<>();

    private AmplitudeServer(URL url) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
        server.createContext(url.getPath(), this::handle);
    }

    /**
     * Starts listening on the port and path of the URL in Amplitude.properties.
     */
    public static AmplitudeServer start() throws IOException {
        AmplitudeServer amplitude = new AmplitudeServer(new URL(AmplitudeProperties.getInstance().getUrl()));
        amplitude.server.start();
        return amplitude;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The request bodies it took, oldest first.
     */
    public List<JsonNode> requests() {
        return requests;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonNode body;
        try {
            body = MAPPER.readTree(exchange.getRequestBody());
        } catch (IOException ex) {
            body = null;
        }
        String error = check(body);
        if (error != null) {
            answer(exchange, 400, MAPPER.createObjectNode().put("code", 400).put("error", error));
            return;
        }
        requests.add(body);
        for (JsonNode event : body.get("events")) {
            System.out.println(event);
        }
        answer(exchange, 200, MAPPER.createObjectNode().put("code", 200).put("events_ingested", body.get("events").size()));
    }

    /**
     * Checks less than Amplitude does: a non-empty api_key is accepted whatever its value, and an
     * event needs only event_type, whereas Amplitude rejects an invalid key and requires a user_id
     * or device_id on each event.
     */
    private static String check(JsonNode body) {
        if (body == null || !body.isObject() || !body.path("events").isArray()) {
            return "the body must be a JSON object with an events array";
        }
        if (body.path("api_key").asText("").isEmpty()) {
            return "missing api_key";
        }
        for (JsonNode event : body.get("events")) {
            if (!event.hasNonNull("event_type")) {
                return "an event has no event_type";
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, JsonNode json) throws IOException {
        byte[] bytes = MAPPER.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Amplitude stand-in listening at " + AmplitudeProperties.getInstance().getUrl());
    }
}
