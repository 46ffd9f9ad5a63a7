// Stand-in for the real tracking (sync) server, for runs on this machine. Plain JDK.
// Start: java stubs/SyncServer.java PORT INTERVAL KEY...
// Takes the app's form-encoded POST (key, lat, lng), accepts the listed keys (compared upper-cased),
// keeps each key's fixes and answers status, status_message, route_details (computed from the
// fixes) and default_interval (INTERVAL). An unknown key gets status "0".

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SyncServer {
    public static void main(String[] args) throws IOException {
        int interval = Integer.parseInt(args[1]);
        Map<String, List<double[]>> routes = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            routes.put(args[i].toUpperCase(), new ArrayList<>());
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] parts = pair.split("=", 2);
                form.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
            String key = form.getOrDefault("key", "").toUpperCase();
            List<double[]> fixes = routes.get(key);
            String reply;
            if (fixes == null) {
                reply = json("0", "Unknown track key <b>" + key + "</b>", "", interval);
            } else {
                if (!form.getOrDefault("lat", "").isEmpty()) {
                    fixes.add(new double[]{Double.parseDouble(form.get("lat")), Double.parseDouble(form.get("lng"))});
                }
                reply = json("1", "Tracking <b>" + key + "</b>", routeDetails(fixes), interval);
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Sync server stand-in on port " + args[0] + ", keys " + routes.keySet());
    }

    static String routeDetails(List<double[]> fixes) {
        double km = 0;
        for (int i = 1; i < fixes.size(); i++) {
            double[] a = fixes.get(i - 1), b = fixes.get(i);
            // Haversine distance on a sphere of the Earth's mean radius.
            double h = Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2) + Math.cos(Math.toRadians(a[0]))
                    * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
            km += 2 * 6371.0 * Math.asin(Math.sqrt(h));
        }
        double[] last = fixes.isEmpty() ? null : fixes.get(fixes.size() - 1);
        return String.format(Locale.ROOT, "Points: %d<br>Distance: %.2f km<br>Last position: %s", fixes.size(), km,
                last == null ? "none" : last[0] + ", " + last[1]);
    }

    static String json(String status, String message, String routeDetails, int interval) {
        return String.format("{\"status\":\"%s\",\"status_message\":\"%s\",\"route_details\":\"%s\",\"default_interval\":%d}",
                status, message.replace("\\", "\\\\").replace("\"", "\\\""), routeDetails, interval);
    }
}
