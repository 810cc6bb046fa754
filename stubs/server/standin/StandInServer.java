// Stand-in for all of the app's servers (reached through the JVM's HTTP proxy settings):
//   media.catalog.example  - song catalog API (categories, songs by category, best songs)
//   songs.example, media.example - song files and cover/category images
//   api.adserver.example   - ad settings, guarded by package + signing-cert hash + token
//   validation.example     - the "is the app valid" switch
//   ipcheck.example        - IP-to-country lookup
// Every answer is worked out from the files in the data folder, read on each request.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StandInServer {
    private static final Gson GSON = new Gson();

    private final Path dataDir;
    private HttpServer server;
    private ExecutorService executor;

    public StandInServer(Path dataDir) {
        this.dataDir = dataDir;
    }

    public StandInServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        StandInServer s = new StandInServer(data).start(port);
        System.out.println("stand-in server on 127.0.0.1:" + s.port());
    }

    /** A reply: status, content type and body. */
    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(int status, Object value) {
        String text = value instanceof String ? (String) value : GSON.toJson(value);
        return new Reply(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply notFound() {
        return json(404, "{\"error\":\"not found\"}");
    }

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String host = uri.getHost();
        if (host == null) {
            host = ex.getRequestHeaders().getFirst("Host");
        }
        host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        String path = uri.getPath() == null ? "" : uri.getPath().replaceFirst("^/+", "");
        Reply r;
        try {
            r = answer(ex, host, path, query(uri.getRawQuery()));
        } catch (Exception e) {
            r = json(500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}");
        }
        System.err.println("stand-in: " + ex.getRequestMethod() + " " + host + "/" + path + " -> " + r.status);
        ex.getResponseHeaders().set("Content-Type", r.type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(r.body.length));
            ex.sendResponseHeaders(r.status, -1);
        } else {
            ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body);
            }
        }
        ex.close();
    }

    private Reply answer(HttpExchange ex, String host, String path, Map<String, String> q) throws Exception {
        switch (host) {
            case "media.catalog.example":
                return catalog(path.split("/"));
            case "songs.example":
            case "media.example":
                return file(path);
            case "api.adserver.example":
                return path.equals("api/ad-settings")
                        ? adSettings(q.get("package"), ex.getRequestHeaders().getFirst("pc1"),
                                ex.getRequestHeaders().getFirst("tn"))
                        : notFound();
            case "validation.example":
                return path.equals("api/isValid") ? validation() : notFound();
            case "ipcheck.example":
                return path.equals("json") ? ipCheck(ex.getRemoteAddress().getAddress()) : notFound();
            default:
                return notFound();
        }
    }

    // ---- catalog ----

    private Reply catalog(String[] p) throws IOException {
        if (p.length < 2 || !p[0].equals("api")) {
            return notFound();
        }
        JsonArray cats = readJson("catalog/categories.json").getAsJsonArray();
        String route = p[1];
        if (p.length == 2 && (route.equals("playListCategories") || route.equals("soundscats"))) {
            return json(200, cats);
        }
        List<JsonObject> songs = new ArrayList<>();
        for (JsonElement e : readJson("catalog/songs.json").getAsJsonArray()) {
            songs.add(e.getAsJsonObject());
        }
        if (p.length == 2 && route.equals("sounds")) {
            return json(200, toApi(songs, cats));
        }
        if (p.length == 5 && route.equals("playListByCategory")) {
            List<JsonObject> inCat = new ArrayList<>();
            for (JsonObject s : songs) {
                if (p[2].equals(str(s, "categoryId"))) {
                    inCat.add(s);
                }
            }
            return page(inCat, cats, p[3], p[4]);
        }
        if (p.length == 4 && route.equals("playListShuffle")) {
            songs.sort((a, b) -> Long.compare(plays(b), plays(a)));
            return page(songs, cats, p[2], p[3]);
        }
        return notFound();
    }

    private static Reply page(List<JsonObject> songs, JsonArray cats, String pageText, String sizeText) {
        int page;
        int size;
        try {
            page = Integer.parseInt(pageText);
            size = Integer.parseInt(sizeText);
        } catch (NumberFormatException e) {
            return json(400, "{\"error\":\"bad number\"}");
        }
        if (page < 1 || size < 1) {
            return json(400, "{\"error\":\"bad number\"}");
        }
        long from = (long) (page - 1) * size;
        int start = (int) Math.min(from, songs.size());
        int end = (int) Math.min(from + size, songs.size());
        return json(200, toApi(songs.subList(start, end), cats));
    }

    /** The song as the app reads it: id, name, artist, thumbnail, url, data, categoryName. */
    private static JsonArray toApi(List<JsonObject> songs, JsonArray cats) {
        Map<String, String> catNames = new HashMap<>();
        for (JsonElement c : cats) {
            catNames.put(str(c.getAsJsonObject(), "id"), str(c.getAsJsonObject(), "name"));
        }
        JsonArray out = new JsonArray();
        for (JsonObject s : songs) {
            JsonObject o = new JsonObject();
            for (String f : new String[] {"id", "name", "artist", "thumbnail", "url"}) {
                o.addProperty(f, str(s, f));
            }
            o.addProperty("data", "");
            o.addProperty("categoryName", catNames.getOrDefault(str(s, "categoryId"), ""));
            out.add(o);
        }
        return out;
    }

    private static long plays(JsonObject s) {
        return s.has("plays") ? s.get("plays").getAsLong() : 0;
    }

    private static String str(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    // ---- files ----

    private Reply file(String path) throws IOException {
        Path root = dataDir.resolve("files").toAbsolutePath().normalize();
        Path f = root.resolve(path).normalize();
        if (path.isEmpty() || !f.startsWith(root) || !Files.isRegularFile(f)) {
            return notFound();
        }
        String name = f.getFileName().toString().toLowerCase();
        String type = name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".json") ? "application/json"
                : "application/octet-stream";
        return new Reply(200, type, Files.readAllBytes(f));
    }

    // ---- ad settings ----

    private Reply adSettings(String pkg, String pc1, String tn) throws Exception {
        JsonObject clients = readJson("ads/clients.json").getAsJsonObject();
        boolean known = false;
        for (JsonElement e : clients.getAsJsonArray("packages")) {
            known |= e.getAsString().equals(pkg);
        }
        if (!known || pc1 == null || tn == null
                || !tn.replaceAll("\\s", "").equals(token(pkg + "_" + pc1, str(clients, "secret")))) {
            return json(403, "{\"error\":\"forbidden\"}");
        }
        return json(200, read("ads/settings.json"));
    }

    /** Base64 of AES/CBC/PKCS5Padding(text), key and IV both the UTF-8 bytes of the secret. */
    static String token(String text, String secret) throws Exception {
        byte[] k = secret.getBytes(StandardCharsets.UTF_8);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"), new IvParameterSpec(k));
        return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    // ---- validation ----

    private Reply validation() throws IOException {
        String text = read("validation.json");
        try {
            JsonElement e = JsonParser.parseString(text);
            if (e.isJsonObject() && e.getAsJsonObject().has("is_valid")) {
                JsonObject o = new JsonObject();
                o.add("is_valid", e.getAsJsonObject().get("is_valid"));
                return json(200, o);
            }
        } catch (RuntimeException notJson) {
            // sent as is below
        }
        return new Reply(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    // ---- IP check ----

    private Reply ipCheck(InetAddress addr) throws IOException {
        String ip = addr.getHostAddress();
        byte[] b = addr.getAddress();
        if (b.length == 4) {
            long n = ipNumber(ip);
            for (JsonElement e : readJson("ip-ranges.json").getAsJsonArray()) {
                JsonObject r = e.getAsJsonObject();
                if (ipNumber(str(r, "from")) <= n && n <= ipNumber(str(r, "to"))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("ip", ip);
                    o.addProperty("countryCode", str(r, "countryCode"));
                    o.addProperty("country", str(r, "country"));
                    return json(200, o);
                }
            }
        }
        return json(404, "{\"error\":\"unknown\"}");
    }

    private static long ipNumber(String dotted) {
        long n = 0;
        for (String part : dotted.trim().split("\\.")) {
            n = (n << 8) | (Long.parseLong(part) & 0xff);
        }
        return n;
    }

    // ---- helpers ----

    private String read(String rel) throws IOException {
        return new String(Files.readAllBytes(dataDir.resolve(rel)), StandardCharsets.UTF_8);
    }

    private JsonElement readJson(String rel) throws IOException {
        return JsonParser.parseString(read(rel));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                String k = i < 0 ? kv : kv.substring(0, i);
                String v = i < 0 ? "" : kv.substring(i + 1);
                m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return m;
    }
}
