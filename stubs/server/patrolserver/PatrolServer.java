// Stand-in for the patrol app's server, used by the tests and the start (not the real server).
// Serves the app's /api/ endpoints over HTTPS on 127.0.0.1:443, from users.json and version.json
// in a data directory. All state (tokens, scans, password changes) lives in memory.
package patrolserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class PatrolServer {
    private static final DateTimeFormatter TIME =
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss").withResolverStyle(ResolverStyle.STRICT);
    private static final String LOGIN = "/api/login.php";
    private static final String LOGOUT = "/api/logout.php";
    private static final String SAVE = "/api/save_patrol.php";
    private static final String HISTORY = "/api/get_patrol_history.php";
    private static final String VERSION = "/api/version.json";
    private static final String CHANGE_PASSWORD = "/api/change_password.php";
    /** Path -> the one method it accepts. */
    private static final Map<String, String> ROUTES = Map.of(LOGIN, "POST", LOGOUT, "POST", SAVE, "POST",
            HISTORY, "GET", VERSION, "GET", CHANGE_PASSWORD, "POST");

    private record Reply(int status, String json) {}

    private final Path dataDir;
    private final JsonObject config;
    private final String cooldownText;
    private final long cooldownMillis;
    private final Map<String, JsonObject> users = new HashMap<>();   // username -> record from users.json
    private final Map<String, String> tokens = new HashMap<>();      // live token -> username
    private final List<Map<String, Object>> scans = new ArrayList<>();
    private final Map<String, Long> lastSave = new HashMap<>();      // username + "\n" + location_id -> receipt millis
    private HttpsServer server;
    private ExecutorService pool;

    private PatrolServer(Path dataDir) throws IOException {
        this.dataDir = dataDir;
        JsonObject root = JsonParser.parseString(Files.readString(dataDir.resolve("users.json"))).getAsJsonObject();
        for (JsonElement e : root.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            users.put(u.get("username").getAsString(), u);
        }
        config = root.getAsJsonObject("config");
        JsonElement cooldown = config.get("cooldown_minutes");
        cooldownText = cooldown == null ? "0" : cooldown.getAsString();
        cooldownMillis = (long) (Double.parseDouble(cooldownText) * 60_000);
    }

    /** Reads dataDir/users.json and serves HTTPS on 127.0.0.1:443, keyed by the javax.net.ssl.trustStore PKCS12 file. */
    public static PatrolServer start(Path dataDir) throws Exception {
        PatrolServer p = new PatrolServer(dataDir);
        String store = Objects.requireNonNull(System.getProperty("javax.net.ssl.trustStore"), "javax.net.ssl.trustStore is not set");
        char[] pass = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(store))) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        p.server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 0);
        p.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        p.pool = Executors.newFixedThreadPool(8);
        p.server.setExecutor(p.pool);
        p.server.createContext("/", p::handle);
        p.server.start();
        return p;
    }

    /** Stops at once; open exchanges are dropped. */
    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    // --- for tests ---

    public synchronized List<Map<String, Object>> scans() {
        List<Map<String, Object>> copy = new ArrayList<>();
        for (Map<String, Object> s : scans) copy.add(new LinkedHashMap<>(s));
        return copy;
    }

    public synchronized boolean isLive(String token) {
        return token != null && tokens.containsKey(token);
    }

    // --- HTTP ---

    private void handle(HttpExchange ex) throws IOException {
        try {
            Reply r;
            try {
                String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
                r = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), ex.getRequestHeaders().getFirst("X-API-Token"), body);
            } catch (Exception e) {
                r = fail(500, "Server error: " + e);
            }
            byte[] out = r.json().getBytes(UTF_8);
            boolean head = ex.getRequestMethod().equals("HEAD");
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(r.status(), head ? -1 : out.length);
            if (!head) {
                try (OutputStream os = ex.getResponseBody()) {
                    os.write(out);
                }
            }
        } finally {
            ex.close();
        }
    }

    private synchronized Reply route(String method, String path, String token, String body) throws IOException {
        String allowed = ROUTES.get(path);
        if (allowed == null) return fail(404, "Not found: " + path);
        if (!allowed.equals(method)) return fail(405, "Method " + method + " not allowed, use " + allowed);
        String user = token == null ? null : tokens.get(token);
        if (!path.equals(LOGIN) && user == null) return fail(401, "Invalid or expired token");

        switch (path) {
            case VERSION: return new Reply(200, Files.readString(dataDir.resolve("version.json")));
            case HISTORY: return history(user);
            case LOGOUT:
                tokens.remove(token);
                return reply(200, ok("Logged out"));
            default: break;
        }
        JsonObject in;
        try {
            in = JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            return fail(400, "Invalid JSON body");
        }
        switch (path) {
            case LOGIN: return login(in);
            case SAVE: return save(user, in);
            default: return changePassword(user, in);
        }
    }

    private Reply login(JsonObject in) {
        String name = str(in, "username"), pass = str(in, "password");
        if (name == null || name.isEmpty() || pass == null || pass.isEmpty()) return fail(400, "Username and password are required");
        JsonObject u = users.get(name);
        if (u == null || !pass.equals(str(u, "password"))) return fail(401, "Invalid username or password");
        String token = UUID.randomUUID().toString();
        tokens.put(token, name);
        JsonObject r = ok(null);
        r.addProperty("token", token);
        r.addProperty("full_name", Objects.requireNonNullElse(str(u, "full_name"), name));
        r.addProperty("is_admin", u.has("is_admin") && u.get("is_admin").getAsBoolean());
        return reply(200, r);
    }

    private Reply save(String user, JsonObject in) {
        String id = str(in, "location_id"), name = str(in, "location_name"), deviceTime = str(in, "device_time");
        if (id == null || id.isEmpty() || name == null || name.isEmpty()) return fail(400, "location_id and location_name are required");
        Double lat = num(in, "latitude"), lng = num(in, "longitude");
        if (lat == null || lng == null) return fail(400, "latitude and longitude must be numbers");
        long now = System.currentTimeMillis();
        String key = user + "\n" + id;
        Long last = lastSave.get(key);
        if (last != null && now - last < cooldownMillis) {
            return fail(409, "Checkpoint " + name + " already scanned within " + cooldownText + " minutes");
        }
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("username", user);
        s.put("location_id", id);
        s.put("location_name", name);
        s.put("latitude", lat);
        s.put("longitude", lng);
        s.put("device_time", deviceTime);
        s.put("scan_time", scanTime(deviceTime));
        scans.add(s);
        lastSave.put(key, now);
        JsonObject r = ok("Scan saved: " + name);
        r.add("config", config);
        return reply(200, r);
    }

    private Reply history(String user) {
        String today = LocalDate.now() + " ";
        JsonArray data = new JsonArray();
        for (Map<String, Object> s : scans) {
            if (!user.equals(s.get("username")) || !((String) s.get("scan_time")).startsWith(today)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("scan_time", (String) s.get("scan_time"));
            o.addProperty("location_id", (String) s.get("location_id"));
            o.addProperty("location_name", (String) s.get("location_name"));
            data.add(o);
        }
        JsonObject r = ok(null);
        r.add("data", data);
        return reply(200, r);
    }

    private Reply changePassword(String user, JsonObject in) {
        JsonObject u = users.get(user);
        String current = str(in, "current_password"), next = str(in, "new_password");
        if (current == null || !current.equals(str(u, "password"))) return fail(403, "Current password is incorrect");
        if (next == null || next.length() < 4) return fail(400, "New password must be at least 4 characters");
        u.addProperty("password", next);
        return reply(200, ok("Password changed"));
    }

    // --- helpers ---

    /** device_time when it is "yyyy-MM-dd HH:mm:ss", else the server's local time now. */
    private static String scanTime(String deviceTime) {
        if (deviceTime != null) {
            try {
                return LocalDateTime.parse(deviceTime, TIME).format(TIME);
            } catch (DateTimeParseException e) {
                // fall through to now
            }
        }
        return LocalDateTime.now().format(TIME);
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static Double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) return null;
        return e.getAsDouble();
    }

    private static JsonObject ok(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", true);
        if (message != null) o.addProperty("message", message);
        return o;
    }

    private static Reply fail(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("message", message);
        return reply(status, o);
    }

    private static Reply reply(int status, JsonObject o) {
        return new Reply(status, o.toString());
    }
}
