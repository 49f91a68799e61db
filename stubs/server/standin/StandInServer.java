/*
 * start loads the PKCS12 key store into a TLS context, reads the posts file and sends every
 * request through handle. handle routes on path segments to forms, upload or category, and answers
 * 404 otherwise. An exception anywhere becomes a 400 JSON error, and entries live only in this
 * process's memory.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers the app talks to, which can't be had here: the forms API
 * (https://forms.example/gravityformsapi/...), the attachment upload endpoint
 * (https://api.example/wp-json/jmc_android_services/v1/gform_file_upload) and the category
 * listing (https://api.example/category/{cat}?json=1). One HTTPS server on 127.0.0.1 answers for
 * all of them; the JVM's hosts file points those names at it. Entries are kept in memory, uploaded
 * files under uploadDir/{entry id}/, posts come from a JSON data file.
 *
 * Forms API requests must carry api_key, expires (epoch milliseconds, not past) and signature,
 * the Base64 HMAC-SHA1 of "api_key:METHOD:route:expires" under the private key; otherwise 401.
 *
 * Run: java -cp gson.jar stubs/server/standin/StandInServer.java port keystore.p12 password
 * publicKey privateKey posts.json uploadDir
 */
public class StandInServer {
    static final long MAX_UPLOAD = 150L * 1024 * 1024;

    private final String publicKey;
    private final String privateKey;
    private final JsonArray posts;
    private final File uploadDir;
    private final Map<Integer, JsonObject> entries = new LinkedHashMap<>();

    private StandInServer(String publicKey, String privateKey, JsonArray posts, File uploadDir) {
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.posts = posts;
        this.uploadDir = uploadDir;
    }

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3], args[4], new File(args[5]), new File(args[6]));
        System.out.println("Stand-in server listening on 127.0.0.1:" + args[0]);
    }

    public static HttpsServer start(int port, File keyStore, String password, String publicKey, String privateKey,
                                    File postsFile, File uploadDir) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        String json = new String(Files.readAllBytes(postsFile.toPath()), StandardCharsets.UTF_8);
        final StandInServer stub = new StandInServer(publicKey, privateKey, new JsonParser().parse(json).getAsJsonArray(), uploadDir);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception e) {
                send(exchange, 400, error(400, String.valueOf(e.getMessage())));
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws Exception {
        List<String> path = new ArrayList<>();
        for (String segment : ex.getRequestURI().getRawPath().split("/")) {
            if (!segment.isEmpty()) {
                path.add(segment);
            }
        }
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String method = ex.getRequestMethod();
        if (path.size() >= 3 && path.get(0).equals("gravityformsapi") && path.get(1).equals("forms")) {
            forms(ex, method, path.subList(1, path.size()), query);
        } else if (method.equals("POST") && path.equals(Arrays.asList("wp-json", "jmc_android_services", "v1", "gform_file_upload"))) {
            upload(ex);
        } else if (method.equals("GET") && path.size() == 2 && path.get(0).equals("category")) {
            category(ex, path.get(1), query);
        } else {
            send(ex, 404, error(404, "No route"));
        }
    }

    private synchronized void forms(HttpExchange ex, String method, List<String> route, Map<String, String> query) throws Exception {
        if (!signed(method, String.join("/", route), query)) {
            send(ex, 401, error(401, "Not authorized"));
            return;
        }
        int formId = Integer.parseInt(route.get(1));
        String action = route.size() == 3 ? route.get(2) : "";
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 200);
        if (method.equals("GET") && action.isEmpty()) {
            // Carries only id and entry_count, while the real Gravity Forms form object also holds
            // the form's title and fields.
            JsonObject form = new JsonObject();
            form.addProperty("id", formId);
            form.addProperty("entry_count", entriesOf(formId).size());
            reply.add("response", form);
        } else if (method.equals("GET") && action.equals("entries")) {
            JsonArray list = entriesOf(formId);
            JsonObject page = new JsonObject();
            page.addProperty("total_count", list.size());
            page.add("entries", list);
            reply.add("response", page);
        } else if (method.equals("POST") && action.equals("entries")) {
            JsonArray ids = new JsonArray();
            for (JsonElement entry : new JsonParser().parse(body(ex)).getAsJsonArray()) {
                ids.add(new JsonPrimitive(addEntry(formId, entry.getAsJsonObject())));
            }
            reply.addProperty("status", 201);
            reply.add("response", ids);
        } else if (method.equals("POST") && action.equals("submissions")) {
            JsonObject values = new JsonParser().parse(body(ex)).getAsJsonObject().getAsJsonObject("input_values");
            JsonObject result = new JsonObject();
            // Every submission is stored and reported valid here. The real API checks input_values
            // against the form and can answer is_valid false with validation messages.
            result.addProperty("is_valid", true);
            result.addProperty("entry_id", addEntry(formId, values));
            reply.add("response", result);
        } else {
            send(ex, 404, error(404, "No route"));
            return;
        }
        send(ex, 200, reply.toString());
    }

    private boolean signed(String method, String route, Map<String, String> query) throws Exception {
        String expires = query.get("expires");
        // Reads expires as epoch milliseconds, while the Gravity Forms web API takes it as a Unix
        // time in seconds; a seconds value is always earlier than now in milliseconds and fails
        // here.
        if (!publicKey.equals(query.get("api_key")) || expires == null || Long.parseLong(expires) < System.currentTimeMillis()) {
            return false;
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(privateKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String toSign = publicKey + ":" + method + ":" + route + ":" + expires;
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(toSign.getBytes(StandardCharsets.UTF_8)));
        return expected.equals(query.get("signature"));
    }

    private int addEntry(int formId, JsonObject entry) {
        // Ids start at 1 and follow the count of entries in memory, so they begin again at 1 after
        // every restart, unlike stored entries.
        int id = entries.size() + 1;
        entry.addProperty("id", id);
        entry.addProperty("form_id", formId);
        entries.put(id, entry);
        return id;
    }

    private JsonArray entriesOf(int formId) {
        JsonArray list = new JsonArray();
        for (JsonObject entry : entries.values()) {
            if (entry.get("form_id").getAsInt() == formId) {
                list.add(entry);
            }
        }
        return list;
    }

    private void upload(HttpExchange ex) throws Exception {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readLimited(ex.getRequestBody(), MAX_UPLOAD + 1024 * 1024);
        if (body == null) {
            send(ex, 413, error(413, "File too large"));
            return;
        }
        byte[] delimiter = ("--" + contentType.substring(contentType.indexOf("boundary=") + 9)).getBytes(StandardCharsets.UTF_8);
        Map<String, String> fields = new HashMap<>();
        Map<String, byte[]> files = new LinkedHashMap<>();
        int start = indexOf(body, delimiter, 0);
        int next;
        while (start != -1 && (next = indexOf(body, delimiter, start += delimiter.length)) != -1) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.UTF_8), start);
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName != null) {
                files.put(fileName, content);
            } else {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
        int entryId = Integer.parseInt(fields.get("entryid"));
        synchronized (this) {
            if (!entries.containsKey(entryId)) {
                send(ex, 404, error(404, "No such entry"));
                return;
            }
        }
        JsonArray names = new JsonArray();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            if (file.getValue().length > MAX_UPLOAD) {
                send(ex, 413, error(413, "File too large"));
                return;
            }
        }
        File dir = new File(uploadDir, String.valueOf(entryId));
        dir.mkdirs();
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            Files.write(new File(dir, file.getKey()).toPath(), file.getValue());
            names.add(new JsonPrimitive(file.getKey()));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "ok");
        reply.addProperty("entry_id", entryId);
        reply.add("files", names);
        send(ex, 200, reply.toString());
    }

    private void category(HttpExchange ex, String slug, Map<String, String> query) throws IOException {
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement post : posts) {
            for (JsonElement category : post.getAsJsonObject().getAsJsonArray("categories")) {
                if (category.getAsString().equals(slug)) {
                    found.add(post.getAsJsonObject());
                }
            }
        }
        if (found.isEmpty()) {
            send(ex, 404, "{\"status\":\"error\",\"error\":\"Not found\"}");
            return;
        }
        final int direction = "ASC".equalsIgnoreCase(query.get("order")) ? 1 : -1;
        // Sorts by post id, descending unless order is ASC, while WordPress lists posts newest
        // first by date by default.
        found.sort((a, b) -> direction * Integer.compare(a.get("id").getAsInt(), b.get("id").getAsInt()));
        int count = query.containsKey("count") ? Integer.parseInt(query.get("count")) : 10;
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        JsonArray shown = new JsonArray();
        for (int i = (page - 1) * count; i >= 0 && i < Math.min(page * count, found.size()); i++) {
            shown.add(found.get(i));
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "ok");
        reply.addProperty("count", shown.size());
        reply.addProperty("count_total", found.size());
        reply.addProperty("pages", (found.size() + count - 1) / count);
        reply.add("posts", shown);
        send(ex, 200, reply.toString());
    }

    /**
     * Decodes the query as a server does: %XX escapes, and '+' as a space.
     */
    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length < 2 ? "" : URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return query;
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf("; " + name + "=\"");
        return at < 0 ? null : headers.substring(at + name.length() + 4, headers.indexOf('"', at + name.length() + 4));
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /**
     * The whole body, or null when it is longer than limit.
     */
    private static byte[] readLimited(InputStream in, long limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[64 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            if (out.size() + n > limit) {
                return null;
            }
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(readLimited(ex.getRequestBody(), MAX_UPLOAD), StandardCharsets.UTF_8);
    }

    private static String error(int status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("response", message);
        return reply.toString();
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
