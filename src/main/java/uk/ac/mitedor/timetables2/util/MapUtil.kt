/*
 * Measures how far a point lies from a map polyline. closestDistance runs lineDistance over each
 * pair of neighbouring vertices, keeps the smallest result and scales it. Latitude and longitude
 * are treated as flat x and y coordinates.
 */
package uk.ac.mitedor.timetables2.util

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline

class MapUtil {
    companion object {
        /**
         * Gets the closest distance between a point and any point on the path.
         */
        fun closestDistance(point: LatLng, route: Polyline): Double {
            var minDistance = Double.MAX_VALUE
            // With fewer than two points the loop does not run, and the scaled Double.MAX_VALUE
            // overflows to positive infinity.
            for (i in 0 until (route.points?.size ?: 0) - 1) {
                val distance = lineDistance(point, route.points[i], route.points[i + 1])
                if (distance < minDistance)
                    minDistance = distance
            }
            // The smallest distance, in degree units, is multiplied by the constant 111319.9.
            return minDistance * 111319.9
        }

        /**
         * Projects the point onto the line through A and B and clamps the projection to the
         * segment. For point (1,1), A (0,0) and B (2,0): dot is 2, lenSq is 4 and param is 0.5,
         * which gives nearest (1,0) and a distance of 1.
         */
        private fun lineDistance(
            point: LatLng,
            pathA: LatLng,
            pathB: LatLng
        ): Double {
            val (x, y) = point.run { latitude to longitude }
            val (x1, y1) = pathA.run { latitude to longitude }
            val (x2, y2) = pathB.run { latitude to longitude }

            val a = x - x1
            val b = y - y1
            val c = x2 - x1
            val d = y2 - y1

            val dot = a * c + b * d
            val lenSq = c * c + d * d

            // A zero-length segment keeps param at -1, so A is used as the nearest point.
            var param = -1.0
            if (lenSq != 0.0)
                param = dot / lenSq

            val (xx, yy) = when {
                param < 0 -> x1 to y1
                param > 1 -> x2 to y2
                else -> x1 + param * c to y1 + param * d
            }

            val dx = x - xx
            val dy = y - yy

            return Math.sqrt(dx * dx + dy * dy)
        }
    }
}
