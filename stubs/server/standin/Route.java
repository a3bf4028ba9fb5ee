// Stand-in for the Google Directions API, for the tests and the start command: the walking route StandInServer
// answers, a straight line from origin to destination, computed from the two points.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

final class Route {
    private static final double EARTH_RADIUS_M = 6371008.8;
    private static final double WALKING_M_PER_S = 1.4;

    private Route() {
    }

    /** A Directions "OK" answer with one route of one leg of one step from [from] to [to] ({lat, lng}). */
    static JsonObject walking(double[] from, double[] to) {
        int metres = (int) Math.round(haversine(from, to));
        int seconds = (int) Math.round(metres / WALKING_M_PER_S);
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        JsonObject distance = textValue(metres < 1000 ? metres + " m" : String.format(Locale.ROOT, "%.1f km", metres / 1000.0), metres);
        JsonObject duration = textValue(minutes == 1 ? "1 min" : minutes + " mins", seconds);
        JsonObject polyline = new JsonObject();
        polyline.addProperty("points", encode(from, to));

        JsonObject step = new JsonObject();
        step.add("distance", distance);
        step.add("duration", duration);
        step.add("start_location", point(from[0], from[1]));
        step.add("end_location", point(to[0], to[1]));
        step.add("polyline", polyline);
        step.addProperty("travel_mode", "WALKING");
        JsonArray steps = new JsonArray();
        steps.add(step);

        JsonObject leg = new JsonObject();
        leg.add("distance", distance);
        leg.add("duration", duration);
        leg.add("start_location", point(from[0], from[1]));
        leg.add("end_location", point(to[0], to[1]));
        leg.add("steps", steps);
        JsonArray legs = new JsonArray();
        legs.add(leg);

        JsonObject bounds = new JsonObject();
        bounds.add("northeast", point(Math.max(from[0], to[0]), Math.max(from[1], to[1])));
        bounds.add("southwest", point(Math.min(from[0], to[0]), Math.min(from[1], to[1])));
        JsonObject route = new JsonObject();
        route.add("bounds", bounds);
        route.add("legs", legs);
        route.add("overview_polyline", polyline);
        route.addProperty("summary", "");
        JsonArray routes = new JsonArray();
        routes.add(route);

        JsonObject out = new JsonObject();
        out.add("routes", routes);
        out.addProperty("status", "OK");
        return out;
    }

    /** Great-circle distance in metres. */
    static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
    }

    /** Google's encoded polyline format: each coordinate in 1e-5 degrees, as a delta from the previous point. */
    static String encode(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lng - lastLng, out);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void encodeValue(long v, StringBuilder out) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    private static JsonObject textValue(String text, int value) {
        JsonObject o = new JsonObject();
        o.addProperty("text", text);
        o.addProperty("value", value);
        return o;
    }

    private static JsonObject point(double lat, double lng) {
        JsonObject o = new JsonObject();
        o.addProperty("lat", lat);
        o.addProperty("lng", lng);
        return o;
    }
}
