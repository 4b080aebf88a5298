// Replacement of Contentful's Content Delivery API for the theme store, written for this project
// from the calls of ThemeListLoader and ThemeDownloadService (through the java-sdk 4.0.2 client).
package contentful;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * A small HTTP server on the loopback address holding its own space: the space (space.json), its
 * content types (content_types.json), its entries (entries.json) and the files they point to
 * (files/). It answers GET /spaces/{space}, /spaces/{space}/content_types and
 * /spaces/{space}/entries, filtering the entries by the query's content_type, fields.F (equal),
 * fields.F[in], [nin], [ne], [lt], [lte], [gt], [gte], and sys.id, sorting them by order and
 * paging them by skip and limit; linked entries come along under includes. Other files are served
 * from files/ under /files/. "{base}" in the data stands for this server's own address.
 *
 * <p>Run: {@code mvn -q compile exec:java -Dexec.mainClass=contentful.ContentfulServer}, on port
 * 8088 with the data in stubs/contentful; once compiled, {@code mvn -q exec:java
 * -Dexec.mainClass=contentful.ContentfulServer -Dexec.args="PORT [DATA_DIR]"} takes others.
 */
public final class ContentfulServer {

    private final File dataDir;
    private HttpServer server;
    /**
     * How long a file download stalls halfway, in milliseconds, as a slow network would; 0 by
     * default.
     */
    private volatile long fileDelay;

    public ContentfulServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        ContentfulServer server = new ContentfulServer(new File(args.length > 1 ? args[1] : "stubs/contentful"));
        server.start(port);
        System.out.println("Contentful delivery API replacement on " + server.getBaseUrl());
    }

    /**
     * Starts listening on the loopback address; port 0 takes a free one.
     */
    public synchronized void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // A stalled download does not hold up the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The address the client's endpoint setting takes, with its trailing slash.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void setFileDelay(long millis) {
        fileDelay = millis;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        System.out.println("contentful: " + exchange.getRequestMethod() + " " + exchange.getRequestURI());
        try {
            if (path.startsWith("/files/")) {
                sendFile(exchange, new File(dataDir, URLDecoder.decode(path.substring(1), "UTF-8")));
                return;
            }
            String[] parts = path.substring(1).split("/");
            JsonObject space = read("space.json").getAsJsonObject();
            if (parts.length < 2 || !parts[0].equals("spaces")
                    || !parts[1].equals(space.getAsJsonObject("sys").get("id").getAsString())) {
                sendError(exchange, HttpURLConnection.HTTP_NOT_FOUND, "NotFound", "The resource could not be found.");
            } else if (exchange.getRequestHeaders().getFirst("Authorization") == null
                    && !String.valueOf(exchange.getRequestURI().getRawQuery()).contains("access_token=")) {
                // Any Authorization header or access_token parameter passes, whatever its value,
                // unlike Contentful, which answers with this error for a token it does not know.
                sendError(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, "AccessTokenInvalid", "The access token you sent could not be found or is invalid.");
            } else if (parts.length == 2) {
                sendJson(exchange, space);
            } else if (parts.length == 3 && parts[2].equals("content_types")) {
                sendJson(exchange, array(read("content_types.json").getAsJsonArray(), null));
            } else if (parts.length == 3 && parts[2].equals("entries")) {
                sendEntries(exchange, query(exchange.getRequestURI().getRawQuery()));
            } else {
                sendError(exchange, HttpURLConnection.HTTP_NOT_FOUND, "NotFound", "The resource could not be found.");
            }
        } catch (IllegalArgumentException e) {
            sendError(exchange, HttpURLConnection.HTTP_BAD_REQUEST, "InvalidQuery", e.getMessage());
        } finally {
            exchange.close();
        }
    }

    private void sendEntries(HttpExchange exchange, Map<String, String> query) throws IOException {
        JsonArray all = read("entries.json").getAsJsonArray();
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement entry : all) {
            if (matches(entry.getAsJsonObject(), query)) {
                items.add(entry.getAsJsonObject());
            }
        }
        if (query.containsKey("order")) {
            final String order = query.get("order");
            final boolean descending = order.startsWith("-");
            // Only one field is sorted on, so a comma-separated list of orders, which Contentful
            // accepts, names a path that is never found. Values compare as strings, so 9 sorts
            // after 10 and a missing value sorts as the text null, where Contentful sorts numbers
            // by value.
            final String[] field = (descending ? order.substring(1) : order).split("\\.");
            Comparator<JsonObject> comparator = new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return String.valueOf(value(a, field)).compareTo(String.valueOf(value(b, field)));
                }
            };
            Collections.sort(items, descending ? comparator.reversed() : comparator);
        }
        int skip = query.containsKey("skip") ? Integer.parseInt(query.get("skip")) : 0;
        // There is no upper bound on limit here, unlike Contentful, which rejects a limit above
        // 1000.
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 100;
        int total = items.size();
        items = items.subList(Math.min(skip, total), Math.min(skip + limit, total));

        // Entries that the items link to go along, as the real API includes them.
        JsonArray included = new JsonArray();
        // Only one level of linked entries is gathered, and assets never are, whatever the include
        // parameter says. Contentful's includes also carry an Asset list and follow include up to
        // 10 levels.
        for (JsonObject item : items) {
            for (Map.Entry<String, JsonElement> field : item.getAsJsonObject("fields").entrySet()) {
                JsonArray links = field.getValue().isJsonArray() ? field.getValue().getAsJsonArray() : new JsonArray();
                if (field.getValue().isJsonObject()) {
                    links.add(field.getValue());
                }
                for (JsonElement link : links) {
                    JsonElement linked = link.isJsonObject() ? find(all, value(link.getAsJsonObject(), "sys", "id")) : null;
                    if (linked != null && !included.contains(linked)) {
                        included.add(linked);
                    }
                }
            }
        }
        JsonArray array = new JsonArray();
        for (JsonObject item : items) {
            array.add(item);
        }
        JsonObject result = array(array, included);
        result.addProperty("total", total);
        result.addProperty("skip", skip);
        result.addProperty("limit", limit);
        sendJson(exchange, result);
    }

    private static JsonElement find(JsonArray entries, Object id) {
        for (JsonElement entry : entries) {
            if (String.valueOf(id).equals(value(entry.getAsJsonObject(), "sys", "id"))) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Whether an entry passes every filter of the query. Paging, ordering and the client's own
     * parameters are no filters.
     */
    private static boolean matches(JsonObject entry, Map<String, String> query) {
        for (Map.Entry<String, String> param : query.entrySet()) {
            String key = param.getKey();
            // The locale is ignored, so fields come back as stored in entries.json rather than
            // resolved for the asked locale as Contentful does.
            if (Arrays.asList("order", "skip", "limit", "include", "locale", "access_token").contains(key)) {
                continue;
            }
            String operator = "";
            int bracket = key.indexOf('[');
            if (bracket > 0 && key.endsWith("]")) {
                operator = key.substring(bracket + 1, key.length() - 1);
                key = key.substring(0, bracket);
            }
            Object actual;
            if (key.equals("content_type")) {
                actual = value(entry, "sys", "contentType", "sys", "id");
            } else if (key.startsWith("fields.") || key.startsWith("sys.")) {
                // An array field gives null through value(), so equality and [in] never match it,
                // unlike Contentful, where an array field matches when any of its elements does.
                actual = value(entry, key.split("\\."));
            } else {
                throw new IllegalArgumentException("Unknown parameter " + param.getKey());
            }
            if (!test(actual, operator, param.getValue())) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(Object actual, String operator, String wanted) {
        List<String> values = Arrays.asList(wanted.split(","));
        switch (operator) {
            case "":
                return actual != null && actual.toString().equals(wanted);
            case "ne":
                return actual == null || !actual.toString().equals(wanted);
            case "in":
                return actual != null && values.contains(actual.toString());
            case "nin":
                return actual == null || !values.contains(actual.toString());
            case "lt":
            case "lte":
            case "gt":
            case "gte":
                if (actual == null) {
                    return false;
                }
                int comparison = actual instanceof Number
                        ? Double.compare(((Number) actual).doubleValue(), Double.parseDouble(wanted))
                        : actual.toString().compareTo(wanted);
                return operator.startsWith("l")
                        ? comparison < 0 || (operator.endsWith("e") && comparison == 0)
                        : comparison > 0 || (operator.endsWith("e") && comparison == 0);
            default:
                // Operators that Contentful accepts, such as exists, all, match and near, end here
                // as a 400 InvalidQuery.
                throw new IllegalArgumentException("Unknown operator " + operator);
        }
    }

    /**
     * The value at the path as a String or Number, or null when it is missing or not a plain
     * value.
     */
    private static Object value(JsonObject object, String... path) {
        JsonElement element = object;
        for (String name : path) {
            if (element == null || !element.isJsonObject()) {
                return null;
            }
            element = element.getAsJsonObject().get(name);
        }
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        return element.getAsJsonPrimitive().isNumber() ? element.getAsNumber() : element.getAsString();
    }

    private static JsonObject array(JsonArray items, JsonArray includedEntries) {
        JsonObject sys = new JsonObject();
        sys.addProperty("type", "Array");
        JsonObject array = new JsonObject();
        array.add("sys", sys);
        array.addProperty("total", items.size());
        array.addProperty("skip", 0);
        array.addProperty("limit", 100);
        array.add("items", items);
        if (includedEntries != null) {
            JsonObject includes = new JsonObject();
            includes.add("Entry", includedEntries);
            array.add("includes", includes);
        }
        return array;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private JsonElement read(String name) throws IOException {
        try (Reader reader = new FileReader(new File(dataDir, name))) {
            return new JsonParser().parse(reader);
        }
    }

    private void sendJson(HttpExchange exchange, JsonElement json) throws IOException {
        byte[] body = json.toString().replace("{base}", getBaseUrl().substring(0, getBaseUrl().length() - 1))
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.contentful.delivery.v1+json");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void sendError(HttpExchange exchange, int status, String id, String message) throws IOException {
        JsonObject sys = new JsonObject();
        sys.addProperty("type", "Error");
        sys.addProperty("id", id);
        JsonObject error = new JsonObject();
        error.add("sys", sys);
        error.addProperty("message", message);
        byte[] body = error.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.contentful.delivery.v1+json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void sendFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile() || !file.getCanonicalPath().startsWith(dataDir.getCanonicalPath())) {
            sendError(exchange, HttpURLConnection.HTTP_NOT_FOUND, "NotFound", "The resource could not be found.");
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        // Files come from this server's own /files/ path, not from a CDN host as Contentful assets
        // do, and any name not ending in .png is sent as a zip, whatever it holds.
        exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".png") ? "image/png" : "application/zip");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body, 0, body.length / 2);
            out.flush();
            if (fileDelay > 0) {
                try {
                    Thread.sleep(fileDelay);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            out.write(body, body.length / 2, body.length - body.length / 2);
        }
    }
}
