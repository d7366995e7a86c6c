/*
 * Stub server: a small working replacement for the app's HTTP services (API server, notification
 * server, storage servers, origin storage, country lookup, default lists and the remote config),
 * none of which can be had here. The app reaches it as its HTTP proxy (http.proxyHost and
 * http.proxyPort), so every http:// URL the app builds, fixed addresses included, comes here; the
 * Host and path say which service was meant. CONNECT is refused, so https:// sources fail at once.
 *
 * Start it from the project's root: java stubs/server/StubServer.java [port] [data folder]
 * Its data is stubs/server/data.txt; stubs/server/ringtone.mp3 is served for every known ringtone.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public class StubServer {
    private final List<String[]> ringtones = new ArrayList<>();
    private final Map<String, Integer> downloads = new HashMap<>();
    private final Map<String, List<String[]>> records = new HashMap<>();
    private final List<String> recorded = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final byte[] mp3;

    StubServer(Path dir) throws IOException {
        for (String line : Files.readAllLines(dir.resolve("data.txt"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|", -1);
            records.computeIfAbsent(fields[0], k -> new ArrayList<>()).add(fields);
            if (fields[0].equals("ringtone")) {
                ringtones.add(fields);
                downloads.put(fields[1], Integer.parseInt(fields[5]));
            }
        }
        mp3 = Files.readAllBytes(dir.resolve("ringtone.mp3"));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        StubServer stub = new StubServer(Paths.get(args.length > 1 ? args[1] : "stubs/server"));
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        } catch (java.net.BindException e) {
            System.out.println("Port " + port + " is taken: a stub server already runs there.");
            return;
        }
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        System.out.println("Stub server listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (method.equals("CONNECT")) {
            log("refused CONNECT " + exchange.getRequestURI());
            send(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        if (path.endsWith("/check.txt")) {
            text(exchange, "ok");
        } else if (path.contains("/ringstorage/") || path.contains("/ringtonestorage/")) {
            storage(exchange, path.substring(path.indexOf("storage/") + "storage/".length()));
        } else if (path.contains("/rest/")) {
            api(exchange, path.substring(path.indexOf("/rest/") + "/rest/".length()), query);
        } else if (path.endsWith("/get-storage.php")) {
            String[] origin = records.get("origin").get(0);
            json(exchange, obj("lang", str(origin[1]), "folderSupport", str(origin[2]),
                    "storageOrigin", str(origin[3]), "storageNCVN", str(origin[4])));
        } else if (path.endsWith("/country")) {
            String lang = query.getOrDefault("lang", "");
            text(exchange, records.get("country").stream().filter(c -> c[1].equals(lang))
                    .map(c -> c[2]).findFirst().orElse("OT"));
        } else if (path.endsWith("/default/info")) {
            defaultInfo(exchange);
        } else if (path.endsWith("/remote-config")) {
            json(exchange, obj(records.get("config").stream()
                    .flatMap(c -> java.util.stream.Stream.of(c[1], str(c[2]))).toArray(String[]::new)));
        } else if (path.equals("/stub/recorded")) {
            // What was recorded (requests, feedback, app clicks), one a line, for the tests.
            text(exchange, String.join("\n", recorded));
        } else if (path.contains("/icons/") && path.endsWith(".png")) {
            icon(exchange, path.substring(path.lastIndexOf('/') + 1, path.length() - 4));
        } else {
            notFound(exchange);
        }
    }

    private void api(HttpExchange exchange, String endpoint, Map<String, String> query) throws IOException {
        switch (endpoint) {
            case "ringtones":
            case "suggestion": {
                String q = query.getOrDefault("q", "").toLowerCase();
                List<String[]> found = ringtones.stream().filter(r -> r[2].toLowerCase().contains(q))
                        .collect(Collectors.toList());
                json(exchange, list(page(found, query), this::ringtone));
                return;
            }
            case "ringtopnew":
                json(exchange, list(top(Comparator.comparing((String[] r) -> r[4]).reversed()), this::ringtone));
                return;
            case "ringtopdown":
                json(exchange, list(top(Comparator.comparing((String[] r) -> downloads.get(r[1])).reversed()), this::ringtone));
                return;
            case "statistic":
                json(exchange, list(records.get("keyword"), k -> obj("keyword", str(k[1]))));
                return;
            case "apps":
                json(exchange, list(records.get("app"), a -> obj("id", str(a[1]), "name", str(a[2]),
                        "url", str(a[3]), "urlImg", str("http://img-host.example/icons/" + a[1] + ".png"))));
                return;
            case "notifies": {
                List<String> sent = Arrays.asList(query.getOrDefault("sentid", "").split(","));
                String type = query.getOrDefault("type", "none");
                json(exchange, list(records.get("notify").stream()
                                .filter(n -> n[2].equals(type) && !sent.contains(n[1])).collect(Collectors.toList()),
                        n -> obj("id", str(n[1]), "name", str(n[3]), "description", str(n[4]), "objectId", str(n[5]))));
                return;
            }
            case "clickadvertis":
            case "requirering":
            case "feedback":
                recorded.add(endpoint + " " + new java.util.TreeMap<>(query));
                log(endpoint + " " + new java.util.TreeMap<>(query));
                json(exchange, obj("status", str("ok")));
                return;
            default:
                if (endpoint.startsWith("download/")) {
                    String id = endpoint.substring("download/".length());
                    if (downloads.containsKey(id)) {
                        int count = downloads.merge(id, 1, Integer::sum);
                        log("download " + id + " count=" + count);
                        json(exchange, obj("id", str(id), "downloads", String.valueOf(count)));
                        return;
                    }
                }
                notFound(exchange);
        }
    }

    private void storage(HttpExchange exchange, String file) throws IOException {
        if (ringtones.stream().anyMatch(r -> r[3].equals(file))) {
            send(exchange, 200, "audio/mpeg", mp3);
        } else {
            notFound(exchange);
        }
    }

    private void defaultInfo(HttpExchange exchange) throws IOException {
        List<String> settings = new ArrayList<>();
        for (String[] d : records.get("default")) {
            List<String> ids = Arrays.asList(d[3].split(","));
            String list = ringtones.stream().filter(r -> ids.contains(r[1]))
                    .map(r -> obj("id", str(r[1]), "name", str(r[2]), "path", str(r[3])))
                    .collect(Collectors.joining(",", "[", "]"));
            settings.add(obj("country", str(d[1]), "pageId", str(d[2]), "ringtones", list));
        }
        // The configuration's commonInfo object: {"commonInfo":{...}} less its outer braces and key.
        String commonInfo = records.get("config").get(0)[2];
        commonInfo = commonInfo.substring(commonInfo.indexOf(':') + 1, commonInfo.length() - 1);
        json(exchange, obj("commonInfo", commonInfo, "ServerInfo", "[" + String.join(",", settings) + "]"));
    }

    private void icon(HttpExchange exchange, String id) throws IOException {
        String[] app = records.get("app").stream().filter(a -> a[1].equals(id)).findFirst().orElse(null);
        if (app == null) {
            notFound(exchange);
            return;
        }
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = image.createGraphics();
        g.setColor(new Color(Integer.parseInt(app[4], 16)));
        g.fillRect(0, 0, 48, 48);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private List<String[]> page(List<String[]> found, Map<String, String> query) {
        int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
        return found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()));
    }

    private List<String[]> top(Comparator<String[]> order) {
        return ringtones.stream().filter(r -> Integer.parseInt(r[1]) < 100).sorted(order).limit(20)
                .collect(Collectors.toList());
    }

    private String ringtone(String[] r) {
        return obj("id", str(r[1]), "name", str(r[2]), "url", str(r[3]));
    }

    private static String list(List<String[]> items, java.util.function.Function<String[], String> toJson) {
        return obj("data", items.stream().map(toJson).collect(Collectors.joining(",", "[", "]")));
    }

    /** A JSON object of name, value pairs; each value is JSON already. */
    private static String obj(String... pairs) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            fields.put(pairs[i], pairs[i + 1]);
        }
        return fields.entrySet().stream().map(e -> str(e.getKey()) + ":" + e.getValue())
                .collect(Collectors.joining(",", "{", "}"));
    }

    private static String str(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static void log(String line) {
        System.out.println(line);
    }

    private static void json(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void text(HttpExchange exchange, String body) throws IOException {
        send(exchange, 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        log("404 " + exchange.getRequestURI());
        send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
