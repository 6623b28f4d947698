/*
 * Turns a Directions service JSON answer into a tree of routes, legs and steps, each built by its
 * constructor from its own JSON object. The shared list helper applies a constructor reference to
 * each element of an array, so every level is parsed the same way. Lombok's @Getter adds a getter
 * for each field. A missing key or a value of the wrong type throws JSONException out of the top
 * constructor, so no partial result is returned.
 */
package cz.dorvezo.softphone.wifimap;

import lombok.Getter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of the Directions web service: routes, each of legs, each of steps.
 */
@Getter
public class DirectionApiResult {
    private final List<Route> routes;

    DirectionApiResult(JSONObject json) throws JSONException {
        routes = list(json.getJSONArray("routes"), Route::new);
    }

    /**
     * A parser interface of its own is needed because the constructors throw the checked
     * JSONException, which a java.util.function.Function cannot declare.
     */
    private interface Parser<T> {
        T parse(JSONObject json) throws JSONException;
    }

    /**
     * Keeps the array's order; an empty array gives an empty list, and a non-object element
     * throws.
     */
    private static <T> List<T> list(JSONArray array, Parser<T> parser) throws JSONException {
        List<T> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(parser.parse(array.getJSONObject(i)));
        }
        return list;
    }

    @Getter
    public static class Route {
        private final List<Leg> legs;

        Route(JSONObject json) throws JSONException {
            legs = list(json.getJSONArray("legs"), Leg::new);
        }

        @Getter
        public static class Leg {
            private final Distance distance;
            private final List<Step> steps;

            Leg(JSONObject json) throws JSONException {
                // Each leg needs a distance object and a steps array; a leg lacking either fails
                // the whole parse.
                distance = new Distance(json.getJSONObject("distance"));
                steps = list(json.getJSONArray("steps"), Step::new);
            }

            @Getter
            public static class Distance {
                /**
                 * The distance as the service writes it for people, e.g. "1.2 km".
                 */
                private final String text;

                Distance(JSONObject json) throws JSONException {
                    text = json.getString("text");
                }
            }

            @Getter
            public static class Step {
                private final Location startLocation;
                private final Location endLocation;
                private final Polyline polyline;

                Step(JSONObject json) throws JSONException {
                    // All three keys are required; a step missing any of them throws.
                    startLocation = new Location(json.getJSONObject("start_location"));
                    endLocation = new Location(json.getJSONObject("end_location"));
                    polyline = new Polyline(json.getJSONObject("polyline"));
                }

                @Getter
                public static class Location {
                    private final double lat;
                    private final double lng;

                    Location(JSONObject json) throws JSONException {
                        // getDouble throws when the key is missing or its value is not a number.
                        lat = json.getDouble("lat");
                        lng = json.getDouble("lng");
                    }
                }

                @Getter
                public static class Polyline {
                    /**
                     * The step's path in the encoded polyline format.
                     */
                    private final String points;

                    /**
                     * The encoded string is stored undecoded.
                     */
                    Polyline(JSONObject json) throws JSONException {
                        points = json.getString("points");
                    }
                }
            }
        }
    }
}
