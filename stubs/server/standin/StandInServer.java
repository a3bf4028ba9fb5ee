// Stand-in for the app's servers (timetable API with sign-in, term dates, buildings, notifications, photo and
// video URLs, Google Directions), for the tests and the start command. One local HTTPS server that routes on the
// Host header and the path and computes every answer from the data files in stubs/server/data.
package standin;

import com.google.gson.*;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.*;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * The stand-in server. Time is read through java.time (the JDK's own clock), so a host that fakes
 * System.currentTimeMillis in the code it loads does not move the server's clock.
 */
public final class StandInServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final DateTimeFormatter NOTIFICATION_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS");
    private static final DateTimeFormatter QUERY_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    private static final String CLOCK = "The time on your device differs from the server's by more than five minutes";

    private final Path dataDir;
    private final JsonObject config;
    private final HttpsServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in-server");
        t.setDaemon(true);
        return t;
    });
    private final List<String> log = new CopyOnWriteArrayList<>();
    /** username -> the client token handed out at sign-in. */
    private final Map<String, String> clientTokens = new ConcurrentHashMap<>();
    /** Seconds added to the server's clock when it checks a request's timestamp (tests set it to make the device clock look wrong). */
    public volatile long clockSkewSeconds;
    /** push token -> "username/deviceId" it was registered for. */
    private final Map<String, String> pushTokens = new ConcurrentHashMap<>();

    private StandInServer(Path dataDir, HttpsServer server) throws IOException {
        this.dataDir = dataDir;
        this.server = server;
        config = read("config.json").getAsJsonObject();
    }

    /**
     * Starts the server on {@code port} of the loopback address the system property standin.address names (127.0.0.1 unless set), with the key pair in {@code keyStore} (JKS or PKCS12).
     * Robolectric loads these classes once per sandbox, so the JDK's HttpsServer is kept in the system properties
     * and shared: a later call from another sandbox makes its own instance answer on the same port (see {@link #serve}).
     */
    public static StandInServer start(Path dataDir, Path keyStore, char[] password, int port) throws Exception {
        HttpsServer https = (HttpsServer) System.getProperties().get("standin.server");
        StandInServer s;
        if (https == null) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            kmf.init(KeyStore.getInstance(keyStore.toFile(), password), password);
            SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
            ssl.init(kmf.getKeyManagers(), null, null);
            https = HttpsServer.create(new InetSocketAddress(System.getProperty("standin.address", "127.0.0.1"), port), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s = new StandInServer(dataDir, https);
            https.setExecutor(s.executor);
            https.start();
            System.getProperties().put("standin.server", https);
        } else s = new StandInServer(dataDir, https);
        s.serve();
        return s;
    }

    /** Makes this instance the one that answers (the sandbox now running calls it; tokens signed in elsewhere are not known here). */
    public void serve() {
        try {
            server.removeContext("/");
        } catch (IllegalArgumentException none) {
            // nothing served yet
        }
        server.createContext("/", this::handle);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** One line per request so far: "METHOD host path?query". */
    public List<String> log() {
        return new ArrayList<>(log);
    }

    /** The push tokens now registered, each mapped to "username/deviceId". */
    public Map<String, String> registeredTokens() {
        return new HashMap<>(pushTokens);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String host = String.valueOf(header(ex, "Host")).replaceFirst(":\\d+$", "");
            String path = ex.getRequestURI().getPath(), raw = ex.getRequestURI().getRawQuery();
            log.add(ex.getRequestMethod() + " " + host + " " + path + (raw == null ? "" : "?" + raw));
            Map<String, String> query = form(raw);
            if (host.equals("services.liv.ac.uk") && path.equals("/timetable/token")) token(ex);
            else if (host.equals("services.liv.ac.uk") && path.startsWith("/timetable/")) timetable(ex, path.substring(11));
            else if (host.equals("services.example")) services(ex, path, query);
            else if (host.equals("alerts.example")) alerts(ex, path, query);
            else if (host.equals("maps.googleapis.com") && path.equals("/maps/api/directions/json")) directions(ex, host, raw, query);
            else send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    private void services(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        String[] p = path.split("/");
        JsonObject videos = read("videos.json").getAsJsonObject();
        String video = p.length != 4 ? "" : p[2].equals("thumbnail") ? p[3].replaceFirst("\\.png$", "") : p[2];
        if (path.startsWith("/termdates/") && p.length == 3) {
            // The app sends the start year, alone ("2024") or followed by the next year's two digits ("202425").
            json(ex, 200, Timetable.termWeeks(read("termdates.json").getAsJsonObject(), Integer.parseInt(p[2].substring(0, 4))));
        } else if (path.equals("/poi/Pois")) {
            JsonArray out = new JsonArray();
            for (JsonElement poi : read("buildings.json").getAsJsonArray())
                if (!query.containsKey("type") || query.get("type").equalsIgnoreCase(str(poi.getAsJsonObject(), "type"))) out.add(poi);
            json(ex, 200, out);
        } else if (path.equals("/rail/photo-ttapp.php") && query.containsKey("id")) {
            // The hash is salted with a value only the real server knows, so it is not checked.
            send(ex, 200, "image/png", Media.png(query.get("id")));
        } else if (path.startsWith("/video/") && videos.has(video)) {
            if (p[2].equals("thumbnail")) send(ex, 200, "image/png", Media.png(video));
            else if (p[3].equals("manifest.mpd")) send(ex, 200, "application/dash+xml", Media.mpd(videos.getAsJsonObject(video)));
            else if (p[3].equals(Media.CAPTIONS)) send(ex, 200, "text/vtt", Media.captions(videos.getAsJsonObject(video)));
            else send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
        } else send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
    }

    /** Sign-in: Authorization is "HMAC " + hex HmacSHA256(key = password, "username:timestamp"). */
    private void token(HttpExchange ex) throws IOException {
        String username = header(ex, "X-Username"), timestamp = header(ex, "X-Timestamp");
        JsonObject user = user(username);
        if (user == null || !("HMAC " + hmacSha256(str(user, "password"), username + ":" + timestamp)).equals(header(ex, "Authorization")))
            json(ex, 401, obj("errorMessage", "Incorrect Username/Password", "errorType", "token"));
        else if (!fresh(timestamp)) json(ex, 401, obj("errorMessage", CLOCK, "errorType", "timestamp"));
        else json(ex, 200, obj("userType", str(user, "userType"),
                    "clientToken", clientTokens.computeIfAbsent(username, u -> UUID.randomUUID().toString())));
    }

    /** {type}/{username}: needs the sign-in's client token and X-Hash = hex HmacSHA256(key = timetableSecret, "username:timestamp"). */
    private void timetable(HttpExchange ex, String typeAndUser) throws IOException {
        String type = typeAndUser.replaceFirst("/?[^/]*$", ""), username = typeAndUser.substring(typeAndUser.lastIndexOf('/') + 1);
        String timestamp = header(ex, "X-Timestamp");
        JsonObject user = user(username);
        if (!Arrays.asList("staff", "student", "student/pgr").contains(type) || user == null)
            send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
        else if (!String.valueOf(clientTokens.get(username)).equals(header(ex, "X-Client-Token")))
            json(ex, 401, obj("errorMessage", "Unknown client token", "errorType", "token"));
        else if (!hmacSha256(str(config, "timetableSecret"), username + ":" + timestamp).equals(header(ex, "X-Hash")))
            json(ex, 401, obj("errorMessage", "Bad request hash", "errorType", "hash"));
        else if (!fresh(timestamp)) json(ex, 401, obj("errorMessage", CLOCK, "errorType", "timestamp"));
        else {
            String file = "timetables/" + username + ".json";
            json(ex, 200, Timetable.timetableData(user, type.equals("staff") ? "staff" : "student",
                    Files.exists(dataDir.resolve(file)) ? read(file).getAsJsonObject() : new JsonObject(),
                    read("termdates.json").getAsJsonObject()));
        }
    }

    private JsonObject user(String username) throws IOException {
        for (JsonElement u : read("users.json").getAsJsonArray())
            if (str(u.getAsJsonObject(), "username").equals(username)) return u.getAsJsonObject();
        return null;
    }

    private boolean fresh(String timestamp) {
        try {
            return Math.abs(Long.parseLong(timestamp) - Instant.now().getEpochSecond() - clockSkewSeconds) <= 300;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The notification server; parameter names are matched without case ("DeviceID" and "deviceid" both come). */
    private void alerts(HttpExchange ex, String path, Map<String, String> query) throws IOException {
        boolean post = ex.getRequestMethod().equals("POST");
        Map<String, String> p = post ? form(new String(ex.getRequestBody().readAllBytes(), UTF_8)) : query;
        String owner = p.get("username") + "/" + p.get("deviceid"), token = p.get("pushtoken");
        if (!str(config, "accessKey").equals(p.get("accesskey"))) json(ex, 401, new JsonPrimitive("Unauthorised"));
        else if (path.equals("/api/services/getnotifications") && !post)
            json(ex, 200, notifications(p.get("username"), p.get("deviceid"), p.get("startdate"), p.get("enddate")));
        else if (post && token == null) json(ex, 400, new JsonPrimitive("No PushToken"));
        else if (path.equals("/api/services/createandroiduser") && post) {
            pushTokens.put(token, owner);
            json(ex, 200, new JsonPrimitive("OK"));
        } else if (path.equals("/api/services/deleteandroiduser") && post)
            json(ex, 200, new JsonPrimitive(pushTokens.remove(token, owner) ? "OK" : "Not registered"));
        else send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
    }

    /** The user's notifications (for the device, when both name one) with start <= dateTime < end, newest first. */
    private JsonArray notifications(String username, String deviceId, String start, String end) throws IOException {
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime from = start == null ? LocalDateTime.MIN : LocalDateTime.parse(start, QUERY_TIME);
        LocalDateTime to = end == null ? LocalDateTime.MAX : LocalDateTime.parse(end, QUERY_TIME);
        TreeMap<LocalDateTime, JsonObject> found = new TreeMap<>(Comparator.reverseOrder());
        for (JsonElement e : read("notifications.json").getAsJsonArray()) {
            JsonObject n = e.getAsJsonObject();
            LocalDateTime at = now.minus(Duration.parse(str(n, "age")));
            if (str(n, "username").equalsIgnoreCase(String.valueOf(username)) && !at.isBefore(from) && at.isBefore(to)
                    && (!n.has("deviceId") || deviceId == null || str(n, "deviceId").equals(deviceId)))
                found.put(at, obj("id", n.get("id"), "title", n.get("title"), "description", n.get("description"),
                        "dateTime", at.format(NOTIFICATION_TIME)));
        }
        return arr(found.values().toArray(new JsonElement[0]));
    }

    /**
     * Directions, signed as the app's RequestSigner signs: URL-safe base64 of HmacSHA1 (key = base64-decoded
     * routeSecret) over the URL before "&signature=", less everything up to its last "com".
     */
    private void directions(HttpExchange ex, String host, String raw, Map<String, String> query) throws Exception {
        String unsigned = "https://" + host + ex.getRequestURI().getRawPath() + "?" + raw.replaceFirst("&signature=.*$", "");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(str(config, "routeSecret")), "HmacSHA1"));
        String expected = Base64.getUrlEncoder().withoutPadding().encodeToString(
                mac.doFinal(unsigned.replaceFirst("^.*com", "").getBytes(UTF_8)));
        // Android's Base64.URL_SAFE pads with '=' and may end in a newline.
        if (!str(config, "routeClient").equals(query.get("client"))
                || !expected.equals(String.valueOf(query.get("signature")).trim().replace("=", "")))
            json(ex, 403, obj("status", "REQUEST_DENIED", "error_message", "Unable to authenticate the request."));
        else json(ex, 200, Route.walking(latLng(query.get("origin")), latLng(query.get("destination"))));
    }

    private static double[] latLng(String s) {
        String[] p = s.split(",");
        return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
    }

    /** A data file, parsed leniently so that it may open with a // comment saying what it is. */
    private JsonElement read(String name) throws IOException {
        try (Reader r = Files.newBufferedReader(dataDir.resolve(name), UTF_8)) {
            return JsonParser.parseReader(r);
        }
    }

    /** A JSON object of key, value pairs; values that are not JsonElements go through Gson. */
    static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) o.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        return o;
    }

    static JsonArray arr(JsonElement... elements) {
        JsonArray a = new JsonArray();
        for (JsonElement e : elements) a.add(e);
        return a;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String hmacSha256(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A query string or form body; keys lower-cased. */
    private static Map<String, String> form(String raw) {
        Map<String, String> out = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], UTF_8).toLowerCase(Locale.ROOT), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
        }
        return out;
    }

    private static String header(HttpExchange ex, String name) {
        return ex.getRequestHeaders().getFirst(name);
    }

    private static void json(HttpExchange ex, int code, JsonElement body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
