/*
 * Stand-in for OpenWeather's current-weather endpoint (GET /data/2.5/weather), for running the
 * app here without the real service. It answers from the observation in a CSV file that lies
 * nearest to the requested lat and lon, with the temperature in the requested units.
 *
 * CSV (first line a header): name,lat,lon,temperature in °C,condition id,description
 * Start: java stubs/openweather/OpenWeatherStub.java PORT stubs/observations.csv
 */
package openweather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OpenWeatherStub {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("OpenWeather stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/data/2.5/weather");
    }

    /** Starts the stand-in on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port, Path csv) throws IOException {
        List<String[]> observations = Files.readAllLines(csv, StandardCharsets.UTF_8).stream().skip(1)
                .filter(line -> !line.isBlank()).map(line -> line.split(",", 6)).toList();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/data/2.5/weather", exchange -> answer(exchange, observations));
        server.start();
        return server;
    }

    /**
     * The stub never reads appid, so no key is checked, whereas OpenWeather refuses a request
     * without a valid key with status 401.
     */
    private static void answer(HttpExchange exchange, List<String[]> observations) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        double lat;
        double lon;
        try {
            lat = Double.parseDouble(query.get("lat"));
            lon = Double.parseDouble(query.get("lon"));
        } catch (NullPointerException | NumberFormatException e) {
            send(exchange, 400, "{\"cod\":\"400\",\"message\":\"wrong latitude or longitude\"}");
            return;
        }
        String[] nearest = null;
        double best = Double.MAX_VALUE;
        for (String[] observation : observations) {
            double dLat = Double.parseDouble(observation[1]) - lat;
            double dLon = (Double.parseDouble(observation[2]) - lon) * Math.cos(Math.toRadians(lat));
            if (dLat * dLat + dLon * dLon < best) {
                best = dLat * dLat + dLon * dLon;
                nearest = observation;
            }
        }
        if (nearest == null) {
            send(exchange, 404, "{\"cod\":\"404\",\"message\":\"city not found\"}");
            return;
        }
        double celsius = Double.parseDouble(nearest[3]);
        String units = query.getOrDefault("units", "standard");
        double temp = units.equals("imperial") ? celsius * 9 / 5 + 32 : units.equals("metric") ? celsius : celsius + 273.15;
        // The answer carries only coord, one weather entry with id and description, main.temp,
        // name and cod; OpenWeather's answer also holds fields such as wind, humidity and an icon.
        send(exchange, 200, String.format(Locale.US,
                "{\"coord\":{\"lon\":%s,\"lat\":%s},\"weather\":[{\"id\":%s,\"description\":\"%s\"}],\"main\":{\"temp\":%.2f},\"name\":\"%s\",\"cod\":200}",
                nearest[2], nearest[1], nearest[4], nearest[5], temp, nearest[0]));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
