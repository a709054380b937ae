// Stand-in for the driver app's backend, which can't be had here: a small working server on the JDK's
// HTTP server that answers the app's two calls under /admin/api/ from its own list of drivers,
// stubs/drivers.txt (a line a driver: id, username, password and full name, split by tabs).
// Start from the project's root: java stubs/DriverBackend.java [port]   (8080 unless given)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class DriverBackend {
    private static List<String[]> drivers;

    public static void main(String[] args) throws IOException {
        drivers = Files.readAllLines(Path.of("stubs/drivers.txt")).stream()
                .filter(line -> !line.isBlank()).map(line -> line.split("\t")).toList();
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/admin/api/user/driverLogin", DriverBackend::login);
        server.createContext("/admin/api/driver_location/add", DriverBackend::addLocations);
        server.start();
        System.out.println("backend stand-in on http://localhost:" + port + "/admin/api/ with " + drivers.size() + " drivers");
    }

    /** GET user/driverLogin?username=&password=: the driver and a new token, or 404 for a wrong pair. */
    private static void login(HttpExchange exchange) throws IOException {
        String[] driver = driver(query(exchange));
        if (driver == null) {
            answer(exchange, 404, null, "wrong username or password");
            return;
        }
        answer(exchange, 200, "{\"user\":{\"user_id\":" + driver[0] + ",\"username\":" + json(driver[1])
                + ",\"full_name\":" + json(driver[3]) + "},\"token\":" + json(UUID.randomUUID().toString()) + "}", null);
    }

    /** GET driver_location/add?username=&password=&locations[]=&delay=&total=: prints each location; 404 for a wrong pair. */
    private static void addLocations(HttpExchange exchange) throws IOException {
        Map<String, List<String>> query = query(exchange);
        String[] driver = driver(query);
        if (driver == null) {
            answer(exchange, 404, null, "wrong username or password");
            return;
        }
        List<String> locations = query.getOrDefault("locations[]", List.of());
        for (String location : locations)
            System.out.println("driver " + driver[1] + " delay=" + String.join(",", query.getOrDefault("delay", List.of()))
                    + " total=" + String.join(",", query.getOrDefault("total", List.of())) + " " + location);
        answer(exchange, 200, String.valueOf(locations.size()), null);
    }

    private static String[] driver(Map<String, List<String>> query) {
        for (String[] driver : drivers)
            if (List.of(driver[1]).equals(query.get("username")) && List.of(driver[2]).equals(query.get("password")))
                return driver;
        return null;
    }

    private static Map<String, List<String>> query(HttpExchange exchange) {
        Map<String, List<String>> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.computeIfAbsent(decode(parts[0]), name -> new ArrayList<>()).add(parts.length > 1 ? decode(parts[1]) : "");
        }
        return query;
    }

    private static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }

    private static String json(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** Answers as BaseProperty: data, message and time. */
    private static void answer(HttpExchange exchange, int code, String data, String message) throws IOException {
        byte[] body = ("{\"data\":" + data + ",\"message\":" + json(message) + ",\"time\":" + json(Instant.now().toString()) + "}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
