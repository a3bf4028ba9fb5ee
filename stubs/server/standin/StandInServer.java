// Stand-in for the app's servers (timetable API with sign-in, term dates, buildings, notifications, photo and
// video URLs, Google Directions), for the tests and the start command. One local HTTPS server that routes on the
// Host header and the path and computes every answer from the data files in stubs/server/data.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in server. Time is read through java.time (the JDK's own clock), so a host that fakes
 * System.currentTimeMillis in the code it loads does not move the server's clock.
 */
public final class StandInServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    static final DateTimeFormatter NOTIFICATION_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    static final DateTimeFormatter QUERY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    private final Path dataDir;
    private final JsonObject config;
    private final HttpsServer server;
    private final ExecutorService executor;
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());
    /** username -> the client token handed out at sign-in. */
    private final Map<String, String> clientTokens = new ConcurrentHashMap<>();
    /** push token -> "username/deviceId" it was registered for. */
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();

    private StandInServer(Path dataDir, HttpsServer server, ExecutorService executor) throws IOException {
        this.dataDir = dataDir;
        this.config = read("config.json").getAsJsonObject();
        this.server = server;
        this.executor = executor;
    }

    /** Starts the server on 127.0.0.1:[port] with the key pair in [keyStore] (JKS or PKCS12). */
    public static StandInServer start(Path dataDir, Path keyStore, char[] password, int port) throws Exception {
        KeyStore ks = KeyStore.getInstance(keyStore.toFile(), password);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        StandInServer s = new StandInServer(dataDir, https, executor);
        https.createContext("/", s::handle);
        https.setExecutor(executor);
        https.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** One line per request: "METHOD host path?query". */
    public List<String> log() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** The push tokens now registered, each mapped to "username/deviceId". */
    public Map<String, String> registeredTokens() {
        return new LinkedHashMap<>(pushTokens);
    }

    // ---- routing

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath();
            String raw = ex.getRequestURI().getRawQuery();
            log.add(ex.getRequestMethod() + " " + host + " " + path + (raw == null ? "" : "?" + raw));
            Map<String, String> query = form(raw);
            switch (host) {
                case "services.liv.ac.uk":
                    if (path.equals("/timetable/token")) token(ex);
                    else if (path.startsWith("/timetable/")) timetable(ex, path.substring("/timetable/".length()));
                    else notFound(ex);
                    break;
                case "services.example":
                    services(ex, path, query);
                    break;
                case "alerts.example":
                    alerts(ex, path, query);
                    break;
                case "maps.googleapis.com":
                    if (path.equals("/maps/api/directions/json")) directions(ex, host, raw, query);
                    else notFound(ex);
                    break;
                default:
                    notFound(ex);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void services(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String[] p = path.split("/");
        if (path.startsWith("/termdates/") && p.length == 3) {
            // The app asks with the start year, alone ("2024") or followed by the next year's two digits ("202425").
            int year = Integer.parseInt(p[2].substring(0, 4));
            json(ex, 200, Timetable.termWeeks(read("termdates.json").getAsJsonObject(), year));
        } else if (path.equals("/poi/Pois")) {
            JsonArray out = new JsonArray();
            for (JsonElement poi : read("buildings.json").getAsJsonArray()) {
                String type = query.get("type");
                if (type == null || type.equalsIgnoreCase(str(poi.getAsJsonObject(), "type"))) out.add(poi);
            }
            json(ex, 200, out);
        } else if (path.equals("/rail/photo-ttapp.php") && query.get("id") != null) {
            // The photo hash uses a salt only the real server knows, so it is not checked here.
            send(ex, 200, "image/png", Media.png(query.get("id")));
        } else if (path.startsWith("/video/")) {
            JsonObject videos = read("videos.json").getAsJsonObject();
            String id = p.length == 4 && p[2].equals("thumbnail") ? p[3].replaceFirst("\\.png$", "") : p.length == 4 ? p[2] : "";
            JsonObject video = videos.has(id) ? videos.getAsJsonObject(id) : null;
            if (video == null) notFound(ex);
            else if (p[2].equals("thumbnail")) send(ex, 200, "image/png", Media.png(id));
            else if (p[3].equals("manifest.mpd")) send(ex, 200, "application/dash+xml", Media.mpd(video));
            else if (p[3].equals(Media.CAPTIONS)) send(ex, 200, "text/vtt", Media.captions(video));
            else notFound(ex);
        } else notFound(ex);
    }

    // ---- timetable API

    private void token(HttpExchange ex) throws IOException {
        String username = header(ex, "X-Username"), timestamp = header(ex, "X-Timestamp");
        JsonObject user = user(username);
        if (user == null || !("HMAC " + hmacSha256(str(user, "password"), username + ":" + timestamp)).equals(header(ex, "Authorization"))) {
            apiError(ex, "Incorrect Username/Password", "token");
        } else if (!fresh(timestamp)) {
            apiError(ex, "The time on your device differs from the server's by more than five minutes", "timestamp");
        } else {
            JsonObject out = new JsonObject();
            out.addProperty("userType", str(user, "userType"));
            out.addProperty("clientToken", clientTokens.computeIfAbsent(username, u -> UUID.randomUUID().toString()));
            json(ex, 200, out);
        }
    }

    private void timetable(HttpExchange ex, String rest) throws IOException {
        int slash = rest.lastIndexOf('/');
        String type = slash < 0 ? "" : rest.substring(0, slash), username = rest.substring(slash + 1);
        String timestamp = header(ex, "X-Timestamp");
        JsonObject user = user(username);
        if (!type.equals("staff") && !type.equals("student") && !type.equals("student/pgr") || user == null) {
            notFound(ex);
        } else if (!String.valueOf(clientTokens.get(username)).equals(header(ex, "X-Client-Token"))) {
            apiError(ex, "Unknown client token", "token");
        } else if (!hmacSha256(str(config, "timetableSecret"), username + ":" + timestamp).equals(header(ex, "X-Hash"))) {
            apiError(ex, "Bad request hash", "hash");
        } else if (!fresh(timestamp)) {
            apiError(ex, "The time on your device differs from the server's by more than five minutes", "timestamp");
        } else {
            Path file = dataDir.resolve("timetables").resolve(username + ".json");
            JsonObject events = Files.exists(file) ? read("timetables/" + username + ".json").getAsJsonObject() : new JsonObject();
            json(ex, 200, Timetable.timetableData(user, type.equals("staff") ? "staff" : "student", events,
                    read("termdates.json").getAsJsonObject()));
        }
    }

    private JsonObject user(String username) throws IOException {
        for (JsonElement u : read("users.json").getAsJsonArray())
            if (str(u.getAsJsonObject(), "username").equals(username)) return u.getAsJsonObject();
        return null;
    }

    private static boolean fresh(String timestamp) {
        try {
            return Math.abs(Long.parseLong(timestamp) - Instant.now().getEpochSecond()) <= 300;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void apiError(HttpExchange ex, String message, String type) throws IOException {
        JsonObject err = new JsonObject();
        err.addProperty("errorMessage", message);
        err.addProperty("errorType", type);
        json(ex, 401, err);
    }

    // ---- notifications API

    private void alerts(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        boolean post = ex.getRequestMethod().equals("POST");
        Map<String, String> p = post ? form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : query;
        if (!str(config, "accessKey").equals(p.get("accesskey"))) {
            send(ex, 401, "application/json", "\"Unauthorised\"".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/services/getnotifications") && !post) {
            json(ex, 200, notifications(p.get("username"), p.get("deviceid"), p.get("startdate"), p.get("enddate")));
        } else if (path.equals("/api/services/createandroiduser") && post) {
            pushTokens.put(p.get("pushtoken"), p.get("username") + "/" + p.get("deviceid"));
            json(ex, 200, GSON.toJsonTree("OK"));
        } else if (path.equals("/api/services/deleteandroiduser") && post) {
            boolean removed = pushTokens.remove(p.get("pushtoken"), p.get("username") + "/" + p.get("deviceid"));
            json(ex, 200, GSON.toJsonTree(removed ? "OK" : "Not registered"));
        } else notFound(ex);
    }

    /** The user's notifications (for the device, when one is given) with start <= dateTime < end, newest first. */
    private JsonArray notifications(String username, String deviceId, String start, String end) throws IOException {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime from = start == null ? LocalDateTime.MIN : LocalDateTime.parse(start, QUERY_TIME);
        LocalDateTime to = end == null ? LocalDateTime.MAX : LocalDateTime.parse(end, QUERY_TIME);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : read("notifications.json").getAsJsonArray()) {
            JsonObject n = e.getAsJsonObject();
            LocalDateTime at = now.minus(java.time.Duration.parse(str(n, "age")));
            if (!str(n, "username").equalsIgnoreCase(String.valueOf(username))
                    || n.has("deviceId") && deviceId != null && !str(n, "deviceId").equals(deviceId)
                    || at.isBefore(from) || !at.isBefore(to)) continue;
            JsonObject item = new JsonObject();
            item.add("id", n.get("id"));
            item.add("title", n.get("title"));
            item.add("description", n.get("description"));
            item.addProperty("dateTime", at.format(NOTIFICATION_TIME));
            found.add(item);
        }
        found.sort((a, b) -> str(b, "dateTime").compareTo(str(a, "dateTime")));
        JsonArray out = new JsonArray();
        found.forEach(out::add);
        return out;
    }

    // ---- Google Directions

    private void directions(HttpExchange ex, String host, String rawQuery, Map<String, String> query) throws Exception {
        // Signed as the app's RequestSigner signs: HmacSHA1 with the base64-decoded key over the URL without its
        // signature, less everything up to its last "com", in URL-safe base64.
        int at = rawQuery == null ? -1 : rawQuery.indexOf("&signature=");
        String unsigned = "https://" + host + ex.getRequestURI().getRawPath() + "?" + (at < 0 ? rawQuery : rawQuery.substring(0, at));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(java.util.Base64.getDecoder().decode(str(config, "routeSecret")), "HmacSHA1"));
        String expected = java.util.Base64.getUrlEncoder().encodeToString(
                mac.doFinal(unsigned.replaceFirst("^.*com", "").getBytes(StandardCharsets.UTF_8)));
        String given = String.valueOf(query.get("signature")).trim();
        if (!str(config, "routeClient").equals(query.get("client")) || !expected.replace("=", "").equals(given.replace("=", ""))) {
            JsonObject denied = new JsonObject();
            denied.addProperty("status", "REQUEST_DENIED");
            denied.addProperty("error_message", "Unable to authenticate the request.");
            json(ex, 403, denied);
        } else {
            json(ex, 200, Route.walking(latLng(query.get("origin")), latLng(query.get("destination"))));
        }
    }

    private static double[] latLng(String s) {
        String[] p = s.split(",");
        return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    // ---- plumbing

    private JsonElement read(String name) throws IOException {
        // Parsed leniently, so each data file may open with a // comment saying what it is.
        try (Reader r = Files.newBufferedReader(dataDir.resolve(name), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static String hmacSha256(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parses a query string or form body; keys are lower-cased, since the app sends both "DeviceID" and "deviceid". */
    private static Map<String, String> form(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8).toLowerCase(), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String header(HttpExchange ex, String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    private static void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
