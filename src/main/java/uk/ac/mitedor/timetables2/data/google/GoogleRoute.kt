package uk.ac.mitedor.timetables2.data.google

/**
 * A Directions API answer, holding only the parts the map uses. routes is null when the answer
 * carries none.
 */
data class GoogleRoute(
    val routes: List<Route>?
) {
    /**
     * bounds is the box the whole route fits in.
     */
    data class Route(
        val legs: List<Leg>,
        val bounds: Bounds
    )

    /**
     * distance.value is in metres; the texts are already formatted for display.
     */
    data class Leg(
        val distance: Distance,
        val duration: Duration,
        val steps: List<Step>
    )

    data class Distance(
        val value: Int,
        val text: String
    )

    data class Duration(
        val text: String
    )

    /**
     * polyline.points is an encoded polyline, decoded with PolyUtil.decode.
     */
    data class Step(
        val polyline: Polyline
    )

    data class Polyline(
        val points: String
    )

    data class Bounds(
        val northeast: LatLng,
        val southwest: LatLng
    )

    data class LatLng(
        val lat: Double,
        val lng: Double
    )
}
