// Stand-in for the EFRIS server's usage endpoint, which can't be had here; not part of ValdaRa.
// Start it by hand: java stubs/EfrisUsageServer.java [port] [submissions-file]
// It serves GET /usage?tin=T&days=N from a file holding one invoice submission a line as
// TIN,yyyy-MM-dd, and answers {"daily":[{"date":"yyyy-MM-dd","count":n},...]} oldest day first.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EfrisUsageServer {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        Path file = Path.of(args.length > 1 ? args[1] : "submissions.csv");
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/usage", exchange -> handle(exchange, file));
        server.start();
        System.out.println("EFRIS usage stand-in on http://localhost:" + port + "/usage, reading " + file);
    }

    private static void handle(HttpExchange exchange, Path file) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                      kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String tin = query.getOrDefault("tin", "").trim();
        int days;
        try {
            days = Integer.parseInt(query.getOrDefault("days", "30"));
        } catch (NumberFormatException e) {
            days = -1;
        }
        if (!"GET".equals(exchange.getRequestMethod()) || tin.isEmpty() || days < 1) {
            send(exchange, 400, "{\"error\":\"GET /usage?tin=T&days=N with N of 1 or more\"}");
            return;
        }

        Map<LocalDate, Integer> counts = new HashMap<>();
        List<String> lines = Files.exists(file) ? Files.readAllLines(file) : List.of();
        for (String line : lines) {
            String[] parts = line.split(",");
            if (parts.length == 2 && parts[0].trim().equals(tin)) {
                counts.merge(LocalDate.parse(parts[1].trim()), 1, Integer::sum);
            }
        }

        LocalDate today = LocalDate.now();
        List<String> daily = new ArrayList<>();
        for (int i = days - 1; i >= 0; i--) {
            LocalDate day = today.minusDays(i);
            daily.add("{\"date\":\"" + day + "\",\"count\":" + counts.getOrDefault(day, 0) + "}");
        }
        send(exchange, 200, "{\"daily\":[" + String.join(",", daily) + "]}");
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
