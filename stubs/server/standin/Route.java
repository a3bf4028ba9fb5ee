// Stand-in for the Google Directions API, for the tests and the start command: the walking route StandInServer
// answers, a straight line from origin to destination, computed from the two points.
package standin;

import com.google.gson.JsonObject;

import java.util.Locale;

import static standin.StandInServer.arr;
import static standin.StandInServer.obj;

final class Route {
    private static final double EARTH_RADIUS_M = 6371008.8;
    private static final double WALKING_M_PER_S = 1.4;

    private Route() {
    }

    /** A Directions "OK" answer: one route of one leg of one straight step from {@code from} to {@code to} ({lat, lng}). */
    static JsonObject walking(double[] from, double[] to) {
        int metres = (int) Math.round(haversine(from, to)), seconds = (int) Math.round(metres / WALKING_M_PER_S);
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        JsonObject distance = obj("text", metres < 1000 ? metres + " m" : String.format(Locale.ROOT, "%.1f km", metres / 1000.0), "value", metres);
        JsonObject duration = obj("text", minutes == 1 ? "1 min" : minutes + " mins", "value", seconds);
        JsonObject polyline = obj("points", encode(from, to));
        JsonObject start = point(from[0], from[1]), end = point(to[0], to[1]);
        JsonObject step = obj("distance", distance, "duration", duration, "start_location", start, "end_location", end,
                "polyline", polyline, "travel_mode", "WALKING");
        JsonObject leg = obj("distance", distance, "duration", duration, "start_location", start, "end_location", end, "steps", arr(step));
        JsonObject bounds = obj("northeast", point(Math.max(from[0], to[0]), Math.max(from[1], to[1])),
                "southwest", point(Math.min(from[0], to[0]), Math.min(from[1], to[1])));
        return obj("routes", arr(obj("bounds", bounds, "legs", arr(leg), "overview_polyline", polyline)), "status", "OK");
    }

    /** Great-circle distance in metres. */
    static double haversine(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.sqrt(h));
    }

    /** Google's encoded polyline: each coordinate in 1e-5 degrees as a delta from the previous point, 5 bits a char. */
    static String encode(double[]... points) {
        StringBuilder out = new StringBuilder();
        long[] last = {0, 0};
        for (double[] p : points) {
            for (int i = 0; i < 2; i++) {
                long e5 = Math.round(p[i] * 1e5), v = e5 - last[i];
                last[i] = e5;
                for (v = v < 0 ? ~(v << 1) : v << 1; v >= 0x20; v >>= 5) out.append((char) ((0x20 | (v & 0x1f)) + 63));
                out.append((char) (v + 63));
            }
        }
        return out.toString();
    }

    private static JsonObject point(double lat, double lng) {
        return obj("lat", lat, "lng", lng);
    }
}
