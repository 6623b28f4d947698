package cz.dorvezo.softphone.wifimap;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

/**
 * Asks the Directions web service for routes.
 */
public class DirectionApiService {
    /**
     * Address of the Directions web service.
     */
    public static String DIRECTIONS_URL = "https://maps.googleapis.com/maps/api/directions/json";
    private static final Log LOG = new Log(DirectionApiService.class);

    public interface Callback {
        void onResult(DirectionApiResult result);
    }

    /**
     * Asks on a background thread; the result reaches the callback on the main thread. A failed
     * request is logged and not answered.
     *
     * @param origin      "latitude,longitude" of the start.
     * @param destination "latitude,longitude" of the end.
     * @param mode        "walking" or "driving".
     */
    public void getDirections(String origin, String destination, String mode, String key, Callback callback) {
        new Thread(() -> {
            try {
                URL url = new URL(DIRECTIONS_URL + "?origin=" + URLEncoder.encode(origin, "UTF-8")
                        + "&destination=" + URLEncoder.encode(destination, "UTF-8")
                        + "&mode=" + mode + "&key=" + URLEncoder.encode(key, "UTF-8"));
                String body;
                try (Scanner scanner = new Scanner(url.openStream(), "UTF-8").useDelimiter("\\A")) {
                    body = scanner.next();
                }
                DirectionApiResult result = new DirectionApiResult(new JSONObject(body));
                AndroidUtil.handler.post(() -> callback.onResult(result));
            } catch (IOException | JSONException e) {
                LOG.warning("No route: %s", e);
            }
        }, "DirectionApiService").start();
    }
}
