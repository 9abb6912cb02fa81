/*
 * Stand-ins for the servers the library talks to, plain JDK programs on this machine:
 * - the event tracker's server (its address is the SDK's setting): POST /fetchpolicy answers the
 *   policy file data/policy/<app_key>.json, or 404 for an unknown key; POST /fetchtime answers
 *   its clock in seconds; POST /batch keeps the posted body and answers success, or 403 when
 *   the app key has no policy file.
 * Run: java stubs/servers/stubs/StubServers.java   (the tracker's server on port 8090)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServers {

    /** The bodies posted to the tracker's /batch, in the order received, refused ones too. */
    public static final List<String> BATCHES = Collections.synchronizedList(new ArrayList<>());

    static Path data() {
        return Paths.get(System.getProperty("stubs.data", "stubs/servers/data"));
    }

    static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void answerJson(HttpExchange exchange, int status, String json) throws IOException {
        answer(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    static String first(Pattern pattern, String text) {
        Matcher matcher = pattern.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static final Pattern APP_KEY = Pattern.compile("app_key\\\\?\"\\s*:\\s*\\\\?\"([\\w.-]+)");

    /** The policy file of the app key the body names, null when it has none. */
    static Path policyFile(String body) {
        String key = first(APP_KEY, body);
        Path policy = data().resolve("policy").resolve(key + ".json");
        return key != null && Files.isRegularFile(policy) ? policy : null;
    }

    /** Starts the tracker's server on the port (0 for any free one) and returns it. */
    public static HttpServer startTracker(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/fetchpolicy", exchange -> {
            Path policy = policyFile(readBody(exchange));
            if (policy == null) {
                answerJson(exchange, 404, "{\"status\":-1,\"message\":\"unknown app key\"}");
            } else {
                answerJson(exchange, 200, "{\"status\":0,\"data\":[" + Files.readString(policy) + "]}");
            }
        });
        server.createContext("/fetchtime", exchange -> {
            readBody(exchange);
            answerJson(exchange, 200, "{\"status\":0,\"data\":{\"sysTime\":" + System.currentTimeMillis() / 1000 + "}}");
        });
        server.createContext("/batch", exchange -> {
            String body = readBody(exchange);
            BATCHES.add(body);
            System.out.println("tracker server received batch: " + body);
            if (policyFile(body) == null) {
                answerJson(exchange, 403, "{\"status\":-1,\"message\":\"unknown app key\"}");
            } else {
                answerJson(exchange, 200, "{\"status\":0,\"message\":\"success\"}");
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        startTracker(8090);
        System.out.println("tracker server on http://127.0.0.1:8090");
    }
}
