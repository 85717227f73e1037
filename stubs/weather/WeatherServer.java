// Stand-in for the two web services WeatherFetcher asks, on 127.0.0.1:
// - GET /json (the ip-api.com address lookup) answers the caller's own address in "query";
// - GET /free/v2/weather.ashx (the WorldWeatherOnline free v2 forecast) answers five days from
//   today in the JSON shape WeatherFetcher parses, with the days of stubs/weather/forecast.txt.
// Start from the project directory after a build:
//   java -cp target/classes weather.WeatherServer [port]   (default 8089)
package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class WeatherServer {

    static final String DATA = "stubs/weather/forecast.txt";

    /** Starts the server on the port (0: any free port); the caller stops it. */
    public static HttpServer start(int port) throws IOException {
        final List<String[]> days = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8))
            if (!line.startsWith("#") && !line.trim().isEmpty())
                days.add(line.split(";"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/json", exchange -> answer(exchange,
                "{\"status\":\"success\",\"query\":\"" + exchange.getRemoteAddress().getAddress().getHostAddress() + "\"}"));
        server.createContext("/free/v2/weather.ashx", exchange -> {
            StringBuilder json = new StringBuilder("{\"data\":{\"current_condition\":[{\"weatherCode\":\"" + days.get(0)[0] + "\"}],\"weather\":[");
            for (int i = 0; i < 5; i++) {
                String[] d = days.get(i % days.size());
                json.append(i > 0 ? "," : "").append(String.format("{\"date\":\"%s\",\"maxtempC\":\"%s\",\"maxtempF\":\"%s\","
                        + "\"mintempC\":\"%s\",\"mintempF\":\"%s\",\"astronomy\":[{\"sunrise\":\"%s\",\"sunset\":\"%s\"}],"
                        + "\"hourly\":[{\"weatherCode\":\"%s\",\"weatherDesc\":[{\"value\":\"%s\"}],\"precipMM\":\"%s\"}]}",
                        LocalDate.now().plusDays(i), d[1], d[2], d[3], d[4], d[7], d[8], d[0], d[5], d[6]));
            }
            answer(exchange, json.append("]}}").toString());
        });
        server.start();
        return server;
    }

    static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("Weather stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
