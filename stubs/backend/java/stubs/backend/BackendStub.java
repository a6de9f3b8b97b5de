/*
 * Replacement for the app's backend (a stand-in used by tests and the app's start; not the real service).
 * One HTTPS server on 127.0.0.1:443 answers every host name the app uses (a hosts file given to the JVM points
 * them here): POST /api/?action=… whatever the Host, the EPG day files, HLS playlists and segments, logos,
 * ad breaks, preview frames and the tutorial MP4. Answers are computed from the request and
 * stubs/backend/data.json; the channel order a user saves is kept in memory while the server runs.
 *
 * System properties: stub.data (default stubs/backend/data.json), stub.keystore (default the
 * javax.net.ssl.trustStore value, else target/stub-cert.p12), stub.keystore.password (default the trust store
 * password, else changeit), stub.port (default 443). Make the keystore with stubs/backend/make-cert.sh.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendStub {
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Pattern LIVE = Pattern.compile("/live/(\\d+)/index\\.m3u8");
    private static final Pattern ARCHIVE = Pattern.compile("/arch/(\\d+)/(\\d+)/index\\.m3u8");
    private static final Pattern FROM_START = Pattern.compile("/arch/(\\d+)/cur/(\\d+)\\.m3u8");
    private static final Pattern ADS = Pattern.compile("/arch/(\\d+)/ads/(\\d+)\\.json");
    private static final Pattern FRAME = Pattern.compile("/arch/(\\d+)/img/tmb-(\\d{4}-\\d\\d-\\d\\d)_(\\d\\d)-(\\d\\d)-(\\d\\d)\\.png");
    private static final Pattern SEGMENT = Pattern.compile("/seg/(\\d+)/(\\d+)-(\\d)\\.ts");
    private static final Pattern LOGO = Pattern.compile("/logos/(\\d+)\\.png");
    private static final Pattern EPG_DAY = Pattern.compile("/epg/(\\d{4}-\\d\\d-\\d\\d)\\.json");

    private static HttpsServer server;
    private static ExecutorService pool;
    private static Guide guide;
    private static byte[] tutorial;
    /** user id → channel ids in the user's saved order. */
    private static final Map<String, List<Integer>> orders = new ConcurrentHashMap<>();
    /** user id → last reported EPG load time (ms). */
    private static final Map<String, Long> epgLoads = new ConcurrentHashMap<>();

    private BackendStub() {}

    public static void main(String[] args) {
        start();
        System.out.println("Backend replacement listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server once; later calls do nothing while it runs. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            guide = new Guide(Path.of(System.getProperty("stub.data", "stubs/backend/data.json")));
            String ksPath = System.getProperty("stub.keystore", System.getProperty("javax.net.ssl.trustStore", "target/stub-cert.p12"));
            char[] pw = System.getProperty("stub.keystore.password",
                    System.getProperty("javax.net.ssl.trustStorePassword", "changeit")).toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Path.of(ksPath))) { ks.load(in, pw); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("stub.port", 443)), 50);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", BackendStub::handle);
            pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "backend-stub");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(pool);
            s.start();
            orders.clear();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("backend replacement did not start", e);
        }
    }

    /** Stops the server; does nothing when it is not running. */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    private static void handle(HttpExchange ex) {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (path.startsWith("/api")) {
                api(ex, q.getOrDefault("action", ""));
            } else {
                media(ex, path, q);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    // ---- API -------------------------------------------------------------------------------------------

    private static void api(HttpExchange ex, String action) throws Exception {
        JsonObject body;
        try {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            body = text.isBlank() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            json(ex, 400, error("Невалидна заявка"));
            return;
        }
        if (action.equals("login")) {
            json(ex, 200, login(body));
            return;
        }
        String user = str(body, "user_id"), dev = str(body, "dev_id");
        JsonObject u = guide.data.getAsJsonObject("user");
        if (!user.equals(u.get("id").getAsString()) || !token(user, dev).equals(ex.getRequestHeaders().getFirst("h"))) {
            json(ex, 401, error("Невалидна сесия"));
            return;
        }
        switch (action) {
            case "get_channels" -> json(ex, 200, channels(user));
            case "get_cats" -> {
                JsonArray data = new JsonArray();
                for (JsonElement c : guide.data.getAsJsonArray("categories")) data.add(obj("name", c.getAsString()));
                json(ex, 200, obj("data", data));
            }
            case "get_ver" -> json(ex, 200, obj("ver", guide.data.get("version").getAsString()));
            case "get_url" -> getUrl(ex, body, dev);
            case "get_epg_url" -> json(ex, 200, epgUrls(user, ex.getRequestHeaders().getFirst("h")));
            case "update_epg_load" -> {
                if (!(body.get("epg_load") instanceof com.google.gson.JsonPrimitive p) || !p.isNumber()) {
                    json(ex, 200, error("Липсва epg_load"));
                    return;
                }
                epgLoads.put(user, p.getAsLong());
                json(ex, 200, obj("error", false));
            }
            case "update_ch_order" -> json(ex, 200, updateOrder(user, body));
            case "catal_get" -> catalGet(ex, str(body, "type"));
            case "catal_items" -> catalItems(ex, body);
            default -> json(ex, 404, error("Непознато действие " + action));
        }
    }

    private static JsonObject login(JsonObject body) {
        JsonObject u = guide.data.getAsJsonObject("user");
        JsonObject r = new JsonObject();
        if (!str(body, "user").equals(u.get("login").getAsString()) || !str(body, "password").equals(u.get("password").getAsString())) {
            r.addProperty("auth", false);
            r.addProperty("auth_code", 1);
            r.addProperty("msg", "Грешно потребителско име или парола!");
        } else if (deactivated(str(body, "device_id"))) {
            r.addProperty("auth", false);
            r.addProperty("auth_code", 6);
            r.addProperty("msg", "Устройството е деактивирано.");
        } else {
            String id = u.get("id").getAsString();
            r.addProperty("auth", true);
            r.addProperty("auth_code", 0);
            r.addProperty("msg", "OK");
            r.addProperty("id", id);
            r.addProperty("t", token(id, str(body, "device_id")));
        }
        return r;
    }

    private static boolean deactivated(String dev) {
        for (JsonElement d : guide.data.getAsJsonArray("deactivated_devices")) if (d.getAsString().equals(dev)) return true;
        return false;
    }

    private static List<Integer> order(String user) {
        return orders.computeIfAbsent(user, k -> {
            List<Integer> ids = new ArrayList<>();
            for (JsonElement e : guide.data.getAsJsonObject("user").getAsJsonArray("channels")) ids.add(e.getAsInt());
            return ids;
        });
    }

    private static JsonObject channels(String user) {
        JsonArray data = new JsonArray();
        JsonArray cats = guide.data.getAsJsonArray("categories");
        List<Integer> ids = order(user);
        for (int i = 0; i < ids.size(); i++) {
            JsonObject ch = guide.channel(ids.get(i));
            Guide.Prog now = guide.at(ch, Instant.now());
            int cat = ch.get("category").getAsInt();
            JsonObject o = new JsonObject();
            o.addProperty("id", ids.get(i));
            o.add("lcn", ch.get("lcn"));
            o.addProperty("ord_num", String.valueOf(i + 1));
            o.add("name", ch.get("name"));
            o.addProperty("url", "/ch/" + ids.get(i));
            o.addProperty("img_url", "/logos/" + ids.get(i) + ".png");
            o.add("start", now == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(now.startHm()));
            o.add("end", now == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(now.endHm()));
            o.add("title", now == null ? JsonNull.INSTANCE : new com.google.gson.JsonPrimitive(now.title()));
            o.addProperty("cat_name", cat >= 1 && cat <= cats.size() ? cats.get(cat - 1).getAsString() : "");
            o.addProperty("category", cat);
            for (String k : new String[]{"rec", "need_pin", "thumbnails"}) o.add(k, ch.get(k));
            data.add(o);
        }
        return obj("data", data);
    }

    private static JsonObject updateOrder(String user, JsonObject body) {
        List<Integer> current = order(user);
        List<int[]> pairs = new ArrayList<>();
        try {
            for (JsonElement e : body.getAsJsonArray("ch_order")) {
                for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) {
                    int id = Integer.parseInt(en.getKey());
                    if (!current.contains(id)) return obj("error", true, "message", "Непознат канал " + id);
                    pairs.add(new int[]{en.getValue().getAsInt(), id});
                }
            }
        } catch (RuntimeException e) {
            return obj("error", true, "message", "Невалидна подредба");
        }
        pairs.sort((a, b) -> Integer.compare(a[0], b[0]));
        List<Integer> next = new ArrayList<>();
        for (int[] p : pairs) if (!next.contains(p[1])) next.add(p[1]);
        for (int id : current) if (!next.contains(id)) next.add(id);
        orders.put(user, next);
        return obj("error", false, "message", "Подредбата е запазена");
    }

    private static void getUrl(HttpExchange ex, JsonObject body, String dev) {
        JsonObject ch = guide.channel(body.has("id") ? body.get("id").getAsInt() : -1);
        if (ch == null || !order(str(body, "user_id")).contains(ch.get("id").getAsInt())) {
            json(ex, 404, error("Няма такъв канал"));
            return;
        }
        if (deactivated(dev)) { // the app reads a missing slink as "logout"
            json(ex, 200, obj("is_live", true, "msg", "Устройството е деактивирано."));
            return;
        }
        int chId = ch.get("id").getAsInt();
        String host = guide.data.get("stream_host").getAsString();
        JsonObject live = obj("is_live", true, "slink", signed(host, "/live/" + chId + "/index.m3u8"));
        if (str(body, "saved").equals("0") || ch.get("rec").getAsInt() != 1) {
            json(ex, 200, live);
            return;
        }
        Instant now = Instant.now();
        long progId = body.has("prog_id") ? body.get("prog_id").getAsLong() : 0;
        String findtime = str(body, "findtime");
        Guide.Prog p;
        if (str(body, "prevcur").equals("1")) p = guide.previous(guide.at(ch, now));
        else if (str(body, "prevto").equals("1")) p = guide.previous(guide.byId(progId));
        else if (str(body, "nextto").equals("1")) p = guide.next(guide.byId(progId));
        else if (!findtime.isEmpty()) p = guide.at(ch, LocalDateTime.parse(findtime, DATE_TIME).atZone(Guide.SOFIA).toInstant());
        else if (progId > 0) p = guide.byId(progId);
        else p = guide.at(ch, now);
        if (p == null || p.chId() != chId) {
            json(ex, 404, error("Няма такова предаване"));
            return;
        }
        if (p.start().isAfter(now)) {
            json(ex, 200, live);
            return;
        }
        boolean ended = !p.end().isAfter(now);
        String slink = signed(host, "/arch/" + chId + (ended ? "/" + p.id() + "/index.m3u8" : "/cur/" + p.id() + ".m3u8"));
        JsonObject pd = epgEvent(p, true);
        pd.addProperty("secs", p.end().getEpochSecond() - p.start().getEpochSecond());
        pd.addProperty("start_u", p.start().getEpochSecond());
        pd.addProperty("stop_calc", p.end().getEpochSecond());
        JsonObject r = obj("is_live", false, "slink", slink);
        r.add("prog_data", pd);
        json(ex, 200, r);
    }

    /** A stream link that answers only until slink_ttl seconds from now have passed. */
    private static String signed(String host, String path) {
        long exp = Instant.now().getEpochSecond() + guide.data.get("slink_ttl").getAsLong();
        return host + path + "?exp=" + exp + "&sig=" + sign(path + "|" + exp);
    }

    private static JsonObject epgEvent(Guide.Prog p, boolean saved) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id());
        o.addProperty("channel_id", p.chId());
        o.addProperty("start", p.startHm());
        o.addProperty("end", p.endHm());
        o.addProperty("title", p.title());
        o.addProperty("description", p.description());
        o.addProperty("saved", saved);
        o.addProperty("start_s", p.startS());
        o.addProperty("end_s", p.endS());
        o.addProperty("tv_date", p.day().toString());
        return o;
    }

    private static JsonObject epgUrls(String user, String token) {
        long exp = Instant.now().getEpochSecond() + guide.data.get("slink_ttl").getAsLong();
        JsonObject urls = new JsonObject();
        for (LocalDate d = Guide.today().minusDays(8); !d.isAfter(Guide.today().plusDays(1)); d = d.plusDays(1)) {
            urls.addProperty(d.toString(), guide.data.get("stream_host").getAsString() + "/epg/" + d + ".json?u=" + user
                    + "&exp=" + exp + "&sig=" + sign(d + "|" + user + "|" + exp + "|" + token));
        }
        JsonObject r = obj("slink_ttl", guide.data.get("slink_ttl").getAsInt());
        r.add("urls", urls);
        return r;
    }

    private static void catalGet(HttpExchange ex, String type) {
        JsonArray list = guide.data.getAsJsonObject("catalog").getAsJsonArray(type);
        if (list == null) {
            json(ex, 404, error("Непознат каталог " + type));
            return;
        }
        JsonArray data = new JsonArray();
        for (JsonElement e : list) {
            JsonObject c = e.getAsJsonObject();
            if (type.equals("movie")) {
                Guide.Prog p = guide.ref(c);
                if (p == null || !p.end().isBefore(Instant.now())) continue;
                JsonObject o = obj("id", p.id(), "title", p.title(), "description", p.description());
                o.addProperty("channel_id", p.chId());
                o.addProperty("start", dateTime(p.day(), p.startS()));
                o.addProperty("stop", dateTime(p.day(), p.endS()));
                data.add(o);
            } else {
                data.add(obj("catal_id", c.get("catal_id").getAsInt(), "title", c.get("title").getAsString(), "chan_id", c.get("chan_id").getAsInt()));
            }
        }
        json(ex, 200, obj("data", data));
    }

    private static void catalItems(HttpExchange ex, JsonObject body) {
        int catalId = body.has("catal_id") ? body.get("catal_id").getAsInt() : -1;
        for (Map.Entry<String, JsonElement> kind : guide.data.getAsJsonObject("catalog").entrySet()) {
            for (JsonElement e : kind.getValue().getAsJsonArray()) {
                JsonObject c = e.getAsJsonObject();
                if (!c.has("catal_id") || c.get("catal_id").getAsInt() != catalId) continue;
                JsonArray data = new JsonArray();
                for (JsonElement ie : c.getAsJsonArray("items")) {
                    JsonObject it = ie.getAsJsonObject();
                    Guide.Prog p = guide.ref(it);
                    if (p == null || !p.end().isBefore(Instant.now())) continue;
                    JsonObject o = obj("id", p.id(), "channel_id", p.chId(),
                            "description", p.title() + " – епизод " + it.get("episode").getAsInt());
                    o.addProperty("start", dateTime(p.day(), p.startS()));
                    o.addProperty("stop", dateTime(p.day(), p.endS()));
                    o.add("season", it.get("season"));
                    o.add("episode", it.get("episode"));
                    data.add(o);
                }
                json(ex, 200, obj("data", data));
                return;
            }
        }
        json(ex, 404, error("Няма такъв каталог"));
    }

    // ---- files and streams -----------------------------------------------------------------------------

    private static void media(HttpExchange ex, String path, Map<String, String> q) {
        Instant now = Instant.now();
        long nowS = now.getEpochSecond();
        Matcher m;
        if (path.endsWith(".m3u8") && (!sign(path + "|" + q.get("exp")).equals(q.get("sig"))
                || Long.parseLong(q.getOrDefault("exp", "0")) < nowS)) {
            json(ex, 403, error("Адресът е изтекъл"));
        } else if ((m = EPG_DAY.matcher(path)).matches()) {
            String user = q.getOrDefault("u", ""), exp = q.getOrDefault("exp", "0");
            String expected = sign(m.group(1) + "|" + user + "|" + exp + "|" + ex.getRequestHeaders().getFirst("h"));
            if (!expected.equals(q.get("sig")) || Long.parseLong(exp) < nowS) {
                json(ex, 403, error("Адресът е изтекъл"));
                return;
            }
            JsonArray data = new JsonArray();
            LocalDate day = LocalDate.parse(m.group(1));
            for (int id : order(user)) {
                for (Guide.Prog p : guide.day(guide.channel(id), day)) {
                    data.add(epgEvent(p, p.ch().get("rec").getAsInt() == 1 && !p.end().isAfter(now)));
                }
            }
            json(ex, 200, obj("data", data));
        } else if ((m = LOGO.matcher(path)).matches() && guide.channel(Integer.parseInt(m.group(1))) != null) {
            send(ex, 200, "image/png", Media.png(32, 32, color(guide.channel(Integer.parseInt(m.group(1))))));
        } else if ((m = LIVE.matcher(path)).matches() && guide.channel(Integer.parseInt(m.group(1))) != null) {
            long n = nowS / Media.SEG - 10; // ten segments ending at the last whole one; ended while nothing airs
            boolean offAir = guide.at(guide.channel(Integer.parseInt(m.group(1))), now) == null;
            playlist(ex, Media.playlist(Integer.parseInt(m.group(1)), null, n, n * Media.SEG, (n + 10) * Media.SEG, offAir));
        } else if ((m = ARCHIVE.matcher(path)).matches()) {
            Guide.Prog p = guide.byId(Long.parseLong(m.group(2)));
            if (p == null || p.chId() != Integer.parseInt(m.group(1)) || p.end().isAfter(now)) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            long from = p.start().getEpochSecond();
            playlist(ex, Media.playlist(p.chId(), "VOD", 0, from, p.end().getEpochSecond(), true));
        } else if ((m = FROM_START.matcher(path)).matches()) {
            Guide.Prog p = guide.byId(Long.parseLong(m.group(2)));
            if (p == null || p.chId() != Integer.parseInt(m.group(1)) || p.start().isAfter(now)) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            long from = p.start().getEpochSecond(), end = p.end().getEpochSecond();
            boolean ended = nowS >= end;
            // whole segments aired so far (at least one), growing until the programme ends
            long to = ended ? end : Math.max(from + (nowS - from) / Media.SEG * Media.SEG, Math.min(end, from + Media.SEG));
            playlist(ex, Media.playlist(p.chId(), "EVENT", 0, from, to, ended));
        } else if ((m = SEGMENT.matcher(path)).matches() && guide.channel(Integer.parseInt(m.group(1))) != null
                && Long.parseLong(m.group(2)) <= nowS && Integer.parseInt(m.group(3)) >= 1 && Integer.parseInt(m.group(3)) <= Media.SEG) {
            send(ex, 200, "video/mp2t", Media.segment(Long.parseLong(m.group(2)), Integer.parseInt(m.group(3))));
        } else if ((m = ADS.matcher(path)).matches()) {
            Guide.Prog p = guide.byId(Long.parseLong(m.group(2)));
            JsonArray ads = p == null || p.chId() != Integer.parseInt(m.group(1)) ? null : p.ch().getAsJsonArray("ads");
            if (ads == null) {
                json(ex, 404, error("Няма реклами"));
                return;
            }
            JsonArray breaks = new JsonArray();
            for (JsonElement a : ads) {
                int s = a.getAsJsonArray().get(0).getAsInt(), e = a.getAsJsonArray().get(1).getAsInt();
                if (e <= p.endS() - p.startS()) breaks.add(obj("start", s, "end", e));
            }
            json(ex, 200, obj("breaks", breaks));
        } else if ((m = FRAME.matcher(path)).matches()) {
            JsonObject ch = guide.channel(Integer.parseInt(m.group(1)));
            LocalDate day = LocalDate.parse(m.group(2));
            int sec = Integer.parseInt(m.group(3)) * 3600 + Integer.parseInt(m.group(4)) * 60 + Integer.parseInt(m.group(5));
            if (ch == null || ch.get("thumbnails").getAsInt() != 1 || !Guide.inWindow(day) || Guide.instant(day, sec).isAfter(now)) {
                send(ex, 404, "text/plain", new byte[0]);
                return;
            }
            int shade = sec / 30 % 8 * 24; // frames 30 s apart differ in shade
            send(ex, 200, "image/png", Media.png(160, 90, color(ch) ^ (shade << 16 | shade << 8 | shade)));
        } else if (path.equals("/tutorial/app_tutorial.mp4")) {
            synchronized (BackendStub.class) {
                if (tutorial == null) tutorial = Media.mp4(176);
            }
            send(ex, 200, "video/mp4", tutorial);
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void playlist(HttpExchange ex, String text) {
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        send(ex, 200, "application/vnd.apple.mpegurl", text.getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ---------------------------------------------------------------------------------------

    private static int color(JsonObject ch) { return Integer.parseInt(ch.get("color").getAsString(), 16); }

    private static String dateTime(LocalDate day, int secs) { return day.atStartOfDay().plusSeconds(secs).format(DATE_TIME); }

    /** The session token for a user on a device: an HMAC only this server can make. */
    private static String token(String user, String dev) { return sign("token|" + user + "|" + dev); }

    private static String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(guide.data.get("secret").getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder();
            byte[] h = mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
            for (int i = 0; i < 16; i++) sb.append(String.format("%02x", h[i])); // hex: never spells "cur"
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement j) o.add((String) kv[i], j);
            else if (v instanceof Number n) o.addProperty((String) kv[i], n);
            else if (v instanceof Boolean b) o.addProperty((String) kv[i], b);
            else o.addProperty((String) kv[i], String.valueOf(v));
        }
        return o;
    }

    private static JsonObject error(String msg) { return obj("error", true, "msg", msg); }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            int i = part.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(part.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void json(HttpExchange ex, int status, JsonObject body) {
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) {
        try {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) ex.getResponseBody().write(body);
        } catch (Exception ignored) {
            // the client went away
        }
    }
}
