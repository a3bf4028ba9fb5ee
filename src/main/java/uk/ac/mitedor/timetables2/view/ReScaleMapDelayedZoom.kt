/*
 * Suspends for 500 ms, then zooms through doZoom using the given point and location; location must
 * be non-null or the non-null assertion throws.
 */
package uk.ac.mitedor.timetables2.view

import android.location.Location
import com.google.android.gms.maps.model.LatLng
import kotlinx.coroutines.delay

suspend fun ViewEventFragment.reScaleMapDelayedZoom(
    latlng: LatLng,
    location: Location?,
    pair: Pair<LatLng, LatLng>
) {
    delay(500)
    doZoom(latlng, location!!)
}
