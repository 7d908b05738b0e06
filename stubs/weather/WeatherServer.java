/*
 * Stand-in for OpenWeatherMap's current-weather API and for the weather icon host, which are not
 * reachable here. A small HTTP server (the JDK's own) that answers from cities.csv:
 *   GET /data/2.5/weather?q=CITY[&units=metric|imperial]      the city's weather
 *   GET /data/2.5/weather?lat=LAT&lon=LON[&units=...]         the nearest city's weather
 *   GET /weather/<icon>.png                                   a plain placeholder icon from icons/
 * in OpenWeatherMap's JSON shape (units metric: Celsius, imperial: Fahrenheit, none: Kelvin); an
 * unknown city gets 404 {"cod":"404","message":"city not found"}.
 * Run: java stubs/weather/WeatherServer.java [port] [folder holding cities.csv and icons/]
 */
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WeatherServer {
    private final HttpServer server;
    private final Path folder;
    private final List<String[]> cities = new ArrayList<>();

    public WeatherServer(int port, Path folder) throws IOException {
        this.folder = folder;
        List<String> lines = Files.readAllLines(folder.resolve("cities.csv"), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (!line.trim().isEmpty()) cities.add(line.split(","));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data/2.5/weather", this::weather);
        server.createContext("/weather/", this::icon);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void weather(HttpExchange exchange) throws IOException {
        // The appid parameter is never read, so a request without an API key still gets weather
        // here, where OpenWeatherMap answers 401.
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String[] city = null;
        if (query.containsKey("q")) {
            for (String[] c : cities) {
                // The whole q value is compared with the city name, so a query with a country code
                // such as London,GB finds no city here, though OpenWeatherMap accepts it.
                if (c[0].equalsIgnoreCase(query.get("q").trim())) city = c;
            }
        } else if (query.containsKey("lat") && query.containsKey("lon")) {
            double lat = Double.parseDouble(query.get("lat")), lon = Double.parseDouble(query.get("lon"));
            double best = Double.MAX_VALUE;
            for (String[] c : cities) {
                double d = distance(lat, lon, Double.parseDouble(c[2]), Double.parseDouble(c[3]));
                if (d < best) {
                    best = d;
                    city = c;
                }
            }
        } else {
            send(exchange, 400, "application/json", "{\"cod\":\"400\",\"message\":\"Nothing to geocode\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (city == null) {
            send(exchange, 404, "application/json", "{\"cod\":\"404\",\"message\":\"city not found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        double celsius = Double.parseDouble(city[4]);
        String units = query.getOrDefault("units", "standard");
        double temp = units.equals("metric") ? celsius : units.equals("imperial") ? celsius * 9 / 5 + 32 : celsius + 273.15;
        // Only coord, weather, main.temp, sys.country and name are sent, and description repeats
        // main; OpenWeatherMap also sends fields such as humidity and wind, and has its own
        // description text.
        String json = String.format(Locale.ROOT,
                "{\"coord\":{\"lon\":%s,\"lat\":%s},\"weather\":[{\"main\":\"%s\",\"description\":\"%s\",\"icon\":\"%s\"}],"
                        + "\"main\":{\"temp\":%.2f},\"sys\":{\"country\":\"%s\"},\"name\":\"%s\",\"cod\":200}",
                city[3], city[2], city[5], city[5], city[6], temp, city[1], city[0]);
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private void icon(HttpExchange exchange) throws IOException {
        String name = Paths.get(exchange.getRequestURI().getPath()).getFileName().toString();
        Path file = folder.resolve("icons").resolve(name);
        if (Files.isRegularFile(file)) {
            send(exchange, 200, "image/png", Files.readAllBytes(file));
        } else {
            send(exchange, 404, "text/plain", "no such icon".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
        double dp = p2 - p1, dl = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        Path folder = Paths.get(args.length > 1 ? args[1] : "stubs/weather");
        WeatherServer server = new WeatherServer(port, folder);
        System.out.println("Weather stand-in on http://127.0.0.1:" + server.port() + "/data/2.5/weather?appid=");
    }
}
