package cz.dorvezo.softphone;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cz.dorvezo.softphone.wifimap.DirectionApiService;
import cz.dorvezo.softphone.wiman.WimanEngine;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * STAND-IN for the two servers of the Wi-Fi map: the Wiman hotspot database (it serves
 * stubs/data/hotspots.tsv) and the Directions web service (it computes each route from the two
 * points it is given). It listens on loopback; start() points the app's settings at it.
 */
public class MapServer {
    /**
     * A run plays a slow link by setting this: the hotspot file then comes in five parts, each this
     * many milliseconds after the one before.
     */
    public static long sSlowLinkMs = 0;

    public static void start() throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/hotspots", MapServer::hotspots);
        server.createContext("/directions", MapServer::directions);
        server.start();
        String base = "http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort();
        WimanEngine.DATABASE_URL = base + "/hotspots";
        DirectionApiService.DIRECTIONS_URL = base + "/directions";
    }

    private static void hotspots(HttpExchange exchange) throws IOException {
        byte[] data = Files.readAllBytes(Paths.get("stubs/data/hotspots.tsv"));
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < 5; i++) {
                Thread.sleep(sSlowLinkMs);
                out.write(data, data.length * i / 5, data.length * (i + 1) / 5 - data.length * i / 5);
                out.flush();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Walking goes straight from origin to destination; driving keeps to a street grid, along the
     * meridian and then along the parallel. Each step's line is encoded between its two ends; the
     * distance adds up the steps' great-circle lengths.
     */
    private static void directions(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            query.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
        }
        String[] from = query.get("origin").split(","), to = query.get("destination").split(",");
        double[][] path = "driving".equals(query.get("mode"))
                ? new double[][]{point(from[0], from[1]), point(to[0], from[1]), point(to[0], to[1])}
                : new double[][]{point(from[0], from[1]), point(to[0], to[1])};
        StringBuilder steps = new StringBuilder();
        double meters = 0;
        for (int i = 1; i < path.length; i++) {
            double[] a = path[i - 1], b = path[i];
            double h = Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2) + Math.cos(Math.toRadians(a[0]))
                    * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(Math.toRadians(b[1] - a[1]) / 2), 2);
            meters += 2 * 6371000 * Math.asin(Math.sqrt(h));
            steps.append(i > 1 ? "," : "").append(String.format(Locale.ROOT,
                    "{\"start_location\":%s,\"end_location\":%s,\"polyline\":{\"points\":%s}}",
                    location(a), location(b), JSONObject.quote(encode(a, b))));
        }
        String distance = meters < 1000 ? Math.round(meters) + " m" : String.format(Locale.ROOT, "%.1f km", meters / 1000);
        byte[] body = String.format("{\"status\":\"OK\",\"routes\":[{\"legs\":[{\"distance\":{\"text\":\"%s\"},\"steps\":[%s]}]}]}",
                distance, steps).getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static double[] point(String latitude, String longitude) {
        return new double[]{Double.parseDouble(latitude), Double.parseDouble(longitude)};
    }

    private static String location(double[] point) {
        return String.format(Locale.ROOT, "{\"lat\":%s,\"lng\":%s}", point[0], point[1]);
    }

    /**
     * Encodes the points as an encoded polyline: each coordinate in 1e-5 degrees as its difference
     * from the previous point's.
     */
    private static String encode(double[]... points) {
        StringBuilder out = new StringBuilder();
        long[] last = {0, 0};
        for (double[] point : points) {
            for (int k = 0; k < 2; k++) {
                long e5 = Math.round(point[k] * 1e5), value = (e5 - last[k]) << 1;
                last[k] = e5;
                for (value = value < 0 ? ~value : value; value >= 0x20; value >>= 5) {
                    out.append((char) ((0x20 | (value & 0x1f)) + 63));
                }
                out.append((char) (value + 63));
            }
        }
        return out.toString();
    }
}
