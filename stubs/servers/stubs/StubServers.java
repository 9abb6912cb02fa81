/*
 * Stand-ins for the servers the library talks to, plain JDK programs on this machine:
 * - the event tracker's server (its address is the SDK's setting): POST /fetchpolicy answers the
 *   policy file data/policy/<app_key>.json, or 404 for an unknown key; POST /fetchtime answers
 *   its clock in seconds; POST /batch keeps the posted body and answers success, or 403 when
 *   the app key has no policy file.
 * - on port 80, for http://appstore.example (a JVM hosts file maps the names below to this
 *   machine): POST /FastApp/GetRpksByPackageName reads the form field packageNames and answers
 *   StateCode 1 with the store's entries (data/store/<package>.rpk with its .properties), or
 *   StateCode 2 when it holds none of them; GET /files/... serves the catalogue's files.
 * - on port 443, for https://update.example, https://update.vendor.example and
 *   https://card.vendor.example (certificate in tls/server.p12 for the three names; clients trust
 *   tls/trust.p12): the same store and files; POST /AppUpgradeServer/api/singleUpdate reads the
 *   posted pkgName and versionCode and answers, from the apk catalogue data/apk/*.properties,
 *   resultCode 1 with the newer entries or resultCode 0 with a message; and GET
 *   /quickapp/api/card/search/package?packageName= answers code 0 with a data object for a package
 *   it holds a card for (data/card/<package>.rpk), else code 1.
 * Run as root: java stubs/servers/stubs/StubServers.java   (also the tracker's server on port 8090)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.zip.ZipFile;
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

    static String md5(byte[] data) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static String quote(String value) {
        return "\"" + (value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"")) + "\"";
    }

    static Properties properties(Path file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            properties.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
        }
        return properties;
    }

    static String base(HttpExchange exchange) {
        String scheme = exchange.getHttpContext().getServer() instanceof com.sun.net.httpserver.HttpsServer ? "https" : "http";
        return scheme + "://" + exchange.getRequestHeaders().getFirst("Host");
    }

    private static final Pattern PKG_NAME = Pattern.compile("\"pkgName\"\\s*:\\s*\"([^\"]+)\"");
    private static final Pattern VERSION_CODE = Pattern.compile("\"versionCode\"\\s*:\\s*\"?(\\d+)");

    static void upgrade(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        String pkg = first(PKG_NAME, body);
        String code = first(VERSION_CODE, body);
        long current = code == null ? 0 : Long.parseLong(code);
        List<String> entries = new ArrayList<>();
        try (java.util.stream.Stream<Path> files = Files.list(data().resolve("apk"))) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".properties")).sorted()::iterator) {
                Properties apk = properties(file);
                if (!apk.getProperty("pkgName").equals(pkg) || Long.parseLong(apk.getProperty("versionCode")) <= current) {
                    continue;
                }
                byte[] bytes = Files.readAllBytes(file.resolveSibling(apk.getProperty("file")));
                entries.add("{\"pkgName\":" + quote(pkg) + ",\"version\":" + quote(apk.getProperty("version"))
                        + ",\"versionCode\":" + quote(apk.getProperty("versionCode"))
                        + ",\"downloadURL\":" + quote(base(exchange) + "/files/apk/" + apk.getProperty("file"))
                        + ",\"apkMD5\":" + quote(md5(bytes)) + ",\"apkSize\":" + quote(String.valueOf(bytes.length))
                        + ",\"releaseNotes\":" + quote(apk.getProperty("releaseNotes")) + "}");
            }
        }
        System.out.println("upgrade server: " + pkg + " " + current + " -> " + entries.size() + " newer");
        if (entries.isEmpty()) {
            answerJson(exchange, 200, "{\"result\":{\"resultCode\":\"0\",\"resultMsg\":\"The current version is the newest\"}}");
        } else {
            answerJson(exchange, 200, "{\"result\":{\"resultCode\":\"1\",\"resultMsg\":\"ok\"},\"data\":["
                    + String.join(",", entries) + "]}");
        }
    }

    private static final Pattern PACKAGE_NAME = Pattern.compile("\"PackageName\"\\s*:\\s*\"([^\"]+)\"");

    static String manifest(Path rpk) throws IOException {
        try (ZipFile zip = new ZipFile(rpk.toFile()); InputStream in = zip.getInputStream(zip.getEntry("manifest.json"))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]*)\"");

    /** One store entry from the rpk's manifest.json and the store's .properties beside it. */
    static String storeEntry(HttpExchange exchange, String pkg) throws IOException {
        Path rpk = data().resolve("store").resolve(pkg + ".rpk");
        if (!Files.isRegularFile(rpk)) {
            return null;
        }
        String manifest = manifest(rpk);
        Properties store = properties(rpk.resolveSibling(pkg + ".properties"));
        String minPlatform = first(Pattern.compile("\"minPlatformVersion\"\\s*:\\s*(\\d+)"), manifest);
        return "{\"Id\":" + store.getProperty("id") + ",\"RpkName\":" + quote(first(NAME, manifest))
                + ",\"RpkPackage\":" + quote(pkg) + ",\"RpkItemVo\":{\"VersionCode\":" + first(VERSION_CODE, manifest)
                + ",\"RpkItemRecordVo\":{\"RpkUrl\":" + quote(base(exchange) + "/files/store/" + pkg + ".rpk")
                + ",\"RpkMd5\":" + quote(md5(Files.readAllBytes(rpk)))
                + ",\"MinPlatformVersion\":" + (minPlatform == null ? "0" : minPlatform)
                + ",\"Remark\":" + quote(store.getProperty("remark")) + ",\"SimpleDesc\":" + quote(store.getProperty("simpleDesc"))
                + ",\"Icon\":" + quote(base(exchange) + "/files/store/" + pkg + ".png") + "}}}";
    }

    static void store(HttpExchange exchange) throws IOException {
        String form = URLDecoder.decode(readBody(exchange), StandardCharsets.UTF_8);
        List<String> entries = new ArrayList<>();
        Matcher matcher = PACKAGE_NAME.matcher(form);
        while (matcher.find()) {
            String entry = storeEntry(exchange, matcher.group(1));
            if (entry != null) {
                entries.add(entry);
            }
        }
        System.out.println("store: " + form + " -> " + entries.size() + " entries");
        answerJson(exchange, 200, entries.isEmpty() ? "{\"StateCode\":2,\"Message\":\"no such package\"}"
                : "{\"StateCode\":1,\"Data\":[" + String.join(",", entries) + "]}");
    }

    static void files(HttpExchange exchange) throws IOException {
        Path file = data().resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
        if (!file.startsWith(data()) || !Files.isRegularFile(file)) {
            answerJson(exchange, 404, "{}");
        } else {
            answer(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
        }
    }

    static void card(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String pkg = query == null ? "" : query.replaceFirst("^packageName=", "");
        Path rpk = data().resolve("card").resolve(pkg + ".rpk");
        System.out.println("card server: " + pkg + (Files.isRegularFile(rpk) ? " has a card" : " has none"));
        if (pkg.isEmpty() || pkg.contains("/") || !Files.isRegularFile(rpk)) {
            answerJson(exchange, 200, "{\"code\":1,\"message\":\"no card\"}");
            return;
        }
        String manifest = manifest(rpk);
        answerJson(exchange, 200, "{\"code\":0,\"data\":{\"packageName\":" + quote(pkg)
                + ",\"name\":" + quote(first(NAME, manifest)) + ",\"versionCode\":" + first(VERSION_CODE, manifest)
                + ",\"downloadUrl\":" + quote(base(exchange) + "/files/card/" + pkg + ".rpk")
                + ",\"md5\":" + quote(md5(Files.readAllBytes(rpk))) + "}}");
    }

    private static com.sun.net.httpserver.HttpsServer sHttps;

    /**
     * Starts, once, the https server for update.example, update.vendor.example and
     * card.vendor.example on port 443.
     * Its SSLContext comes from the default provider, which under Robolectric is Conscrypt.
     */
    public static synchronized void startHttps() throws Exception {
        if (sHttps == null) {
            java.security.KeyStore keyStore = java.security.KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(data().resolveSibling("tls").resolve("server.p12"))) {
                keyStore.load(in, "changeit".toCharArray());
            }
            javax.net.ssl.KeyManagerFactory keys = javax.net.ssl.KeyManagerFactory.getInstance(
                    javax.net.ssl.KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, "changeit".toCharArray());
            javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            sHttps = com.sun.net.httpserver.HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            sHttps.setHttpsConfigurator(new com.sun.net.httpserver.HttpsConfigurator(tls));
            sHttps.createContext("/AppUpgradeServer/api/singleUpdate", StubServers::upgrade);
            sHttps.createContext("/FastApp/GetRpksByPackageName", StubServers::store);
            sHttps.createContext("/quickapp/api/card/search/package", StubServers::card);
            sHttps.createContext("/files/", StubServers::files);
            sHttps.start();
        }
    }

    private static HttpServer sHttp;

    /** Starts, once, the http server for appstore.example on port 80. */
    public static synchronized void startHttp() throws IOException {
        if (sHttp == null) {
            sHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            sHttp.createContext("/FastApp/GetRpksByPackageName", StubServers::store);
            sHttp.createContext("/files/", StubServers::files);
            sHttp.start();
        }
    }

    public static void main(String[] args) throws Exception {
        startTracker(8090);
        System.out.println("tracker server on http://127.0.0.1:8090");
        startHttp();
        System.out.println("appstore.example on port 80");
        startHttps();
        System.out.println("update.example, update.vendor.example and card.vendor.example on port 443");
    }
}
