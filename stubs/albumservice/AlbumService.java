/*
 * Stand-in for the app's web service (service_base_path), which can't be had here. JDK only.
 * Start: java stubs/albumservice/AlbumService.java [port, 8089] [albums folder, stubs/albumservice/albums]
 *
 * POST /AxDevice.svc/Fetch                          the album whose folder is named by AccessCode
 * POST /GCM_Device_Notification.svc/RegisterDevice  keeps the device that sends RegId and DeviceId
 * GET  /albums/...                                  the files of the albums folder
 *
 * An album folder holds album.properties (type, photographer), album.json and cover.png;
 * photographers/<id>.json and <id>.png hold each photographer's data and photo.
 */
package albumservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AlbumService {

    /** The registered devices by DeviceId, each with the fields it sent. */
    public static final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path albums = Paths.get(args.length > 1 ? args[1] : "stubs/albumservice/albums");
        start(port, albums);
        System.out.println("AlbumService on http://localhost:" + port + " serving " + albums.toAbsolutePath());
    }

    public static HttpServer start(int port, Path albumsFolder) throws IOException {
        Path albums = albumsFolder.toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/AxDevice.svc/Fetch", exchange -> fetch(exchange, albums));
        server.createContext("/GCM_Device_Notification.svc/RegisterDevice", AlbumService::registerDevice);
        server.createContext("/albums/", exchange -> {
            Path file = albums.resolve(exchange.getRequestURI().getPath().substring("/albums/".length())).normalize();
            if (file.startsWith(albums) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                send(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private static void fetch(HttpExchange exchange, Path albums) throws IOException {
        String code = field(body(exchange), "AccessCode");
        if (!code.matches("[A-Za-z0-9_-]+") || !Files.isRegularFile(albums.resolve(code + "/album.properties"))) {
            sendJson(exchange, "{\"ResponseHeader\": {\"ResponseType\": \"Fail\", \"ResponseCode\": \"2\"}}");
            return;
        }
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(albums.resolve(code + "/album.properties"))) {
            properties.load(in);
        }
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/albums/";
        String photographerId = properties.getProperty("photographer");
        String photographer = new String(Files.readAllBytes(albums.resolve("photographers/" + photographerId + ".json")),
                StandardCharsets.UTF_8).trim();
        sendJson(exchange, "{\"ResponseHeader\": {\"ResponseType\": \"Success\", \"ResponseCode\": \"1\"},"
                + " \"ResponseDetail\": {\"Content\": {\"CompleteFile\": " + quote(base + code + "/album.json")
                + ", \"PreviewImage\": " + quote(base + code + "/cover.png")
                + ", \"AccessCode\": " + quote(code)
                + ", \"AlbumType\": " + quote(properties.getProperty("type", "Public")) + "},"
                + " \"Photographer\": {\"PhotographerId\": " + quote(photographerId)
                + ", \"PhotoPreview\": " + quote(base + "photographers/" + photographerId + ".png") + ", "
                + photographer.substring(1) + "}}");
    }

    private static void registerDevice(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        Map<String, String> device = new TreeMap<>();
        for (String name : new String[] {"RegId", "DeviceId", "Name", "Email", "Mobile"}) {
            device.put(name, field(body, name));
        }
        if (device.get("RegId").isEmpty()) {
            sendJson(exchange, "{\"ResponseHeader\": {\"ResponseType\": \"Fail\"}}");
            return;
        }
        devices.put(device.get("DeviceId"), device);
        System.out.println("registered " + device);
        sendJson(exchange, "{\"ResponseHeader\": {\"ResponseType\": \"Success\"}}");
    }

    private static String body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The string value of a top-level JSON field, unescaped, or "" when there is none. */
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return "";
        }
        String raw = m.group(1);
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '\\') {
                c = raw.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(raw.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (c == 'n') {
                    c = '\n';
                } else if (c == 't') {
                    c = '\t';
                }
            }
            value.append(c);
        }
        return value.toString();
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void sendJson(HttpExchange exchange, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
