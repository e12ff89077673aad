// Stand-in for the analytics SDK's server (stats.sdk.example): config, campaigns, tracking and profile posts, images and pages.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Run: java stubs/server/LorvirexServer.java PORT DATA_DIR [BASE_URL]
 * The SDK reaches it as an HTTP proxy (http.proxyHost/http.proxyPort), so request lines carry absolute
 * URIs; only their path is used. GET /config and /marketing answer config.json and marketing.json, where
 * {{base}} becomes BASE_URL (default http://LOCAL_ADDRESS:PORT, the address the request came in on), so
 * the campaign's image and pages point back here. POST /tracking/v2 and /profile are printed and answered
 * {"status":"1"}. Any other GET serves the file of that name from DATA_DIR.
 */
public class LorvirexServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path data = Paths.get(args[1]).toAbsolutePath().normalize();
        String base = args.length > 2 ? args[2] : null;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ex -> {
            try {
                handle(ex, data, base != null ? base
                        : "http://" + ex.getLocalAddress().getAddress().getHostAddress() + ":" + port);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ex.close();
            }
        });
        server.start();
        System.out.println("LorvirexServer on port " + port + ", data " + data);
    }

    private static void handle(HttpExchange ex, Path data, String base) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if (method.equals("POST")) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("POST " + path + " uid=" + ex.getRequestHeaders().getFirst("uid") + " " + body);
            send(ex, 200, "application/json", "{\"status\":\"1\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        System.out.println(method + " " + ex.getRequestURI());
        if (path.equals("/config") || path.equals("/marketing")) {
            String json = Files.readString(data.resolve(path.substring(1) + ".json")).replace("{{base}}", base);
            send(ex, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = data.resolve(path.substring(1)).normalize();
        if (!file.startsWith(data) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        send(ex, 200, name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html; charset=utf-8"
                : "application/octet-stream", Files.readAllBytes(file));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
