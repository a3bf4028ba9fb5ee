/*
 * Fills the fragment's locationsList with one row per distinct location of the event once the
 * building list is observed, marking each row as online or on campus. Clicking a row selects it
 * alone and redraws the fragment's map state. For an on-campus location, it shows the room-info
 * link, moves the camera and adds a marker for the matching building. For a virtual location, it
 * shows the virtual text and removes the polyline. The click handler shares the fragment's
 * markers, unAddedMarkers, positions, polyLine and map, and queues marker options when the map is
 * not yet initialised.
 */
package uk.ac.mitedor.timetables2.view

import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.method.LinkMovementMethod
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.data.Building
import uk.ac.mitedor.timetables2.model.TimetableItem
import uk.ac.mitedor.timetables2.util.forEachChild

internal class ShowItemObserver(
    private val event: TimetableItem,
    private val fragment: ViewEventFragment
) : Observer<List<Building>> {
    override fun onChanged(buildings: List<Building>) {
        // Keeps the first location for each locationDesc, so two sessions in the same room give a
        // single row.
        val uniqueLocations = event.locations.distinctBy { it.locationDesc }
        var index = 0
        for (current in uniqueLocations) {
            index += 1
            // From the second unique location on, the multipleLocations notice is made visible;
            // with one location this never runs.
            if (index > 1) {
                fragment.view!!.findViewById<TextView>(R.id.multipleLocations).visibility = View.VISIBLE
            }
            Log.d("LOC", "Got a location $current")

            // The parent is passed only for layout parameters; attachToRoot is false, so the row
            // is added explicitly at the end of the loop, after its listener is set.
            val view = fragment.layoutInflater.inflate(
                R.layout.location_text,
                fragment.view!!.findViewById<LinearLayout>(R.id.locationsList),
                false
            )
            val layout = view as ConstraintLayout

            // Every row comes from the same layout, so each gets a fresh id to keep the rows
            // distinct.
            layout.id = View.generateViewId()
            // Exactly one of the two icons is shown per row, chosen by isVirtual.
            if (current.isVirtual) {
                layout.findViewById<ImageView>(R.id.locationOnline).visibility = View.VISIBLE
                layout.findViewById<ImageView>(R.id.locationOnCampus).visibility = View.GONE
            } else {
                layout.findViewById<ImageView>(R.id.locationOnline).visibility = View.GONE
                layout.findViewById<ImageView>(R.id.locationOnCampus).visibility = View.VISIBLE
            }
            layout.findViewById<TextView>(R.id.locationText).text = current.locationDesc
            layout.setOnClickListener(
                object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Clears the selected state on every row first, so that only the clicked
                        // row looks selected afterwards; each child must contain these three
                        // views.
                        fragment.view!!.findViewById<LinearLayout>(R.id.locationsList).forEachChild {
                            it.findViewById<TextView>(R.id.locationText).isSelected = false
                            it.findViewById<ImageView>(R.id.locationOnCampus).isSelected = false
                            it.findViewById<ImageView>(R.id.locationOnline).isSelected = false
                        }
                        layout.findViewById<TextView>(R.id.locationText).isSelected = true
                        layout.findViewById<ImageView>(R.id.locationOnCampus).isSelected = true
                        layout.findViewById<ImageView>(R.id.locationOnline).isSelected = true


                        // Markers from an earlier selection are taken off the map before any new
                        // marker is placed.
                        fragment.markers.forEach { it.remove() }
                        val multipleLocationsTextView = fragment.view!!.findViewById<TextView>(R.id.multipleLocations)
                        var viewRoomInfoTextView = fragment.view!!.findViewById<TextView>(R.id.viewRoomInfo)
                        var viewRoomInfoIcon = fragment.view!!.findViewById<ImageView>(R.id.viewRoomInfoIcon)
                        // Room info is hidden on every click and shown again only for an on-campus
                        // location that has a non-empty catalogueUrl.
                        viewRoomInfoTextView.visibility = View.GONE
                        viewRoomInfoIcon.visibility = View.GONE
                        if (!current.isVirtual) {
                            // The same TextView carries the virtual-location text in the other
                            // branch, so it is hidden for on-campus rooms.
                            multipleLocationsTextView.visibility = View.GONE
                            if (current.catalogueUrl.isEmpty()) {
                                viewRoomInfoTextView.visibility = View.GONE
                                viewRoomInfoIcon.visibility = View.GONE
                            } else {
                                viewRoomInfoTextView.visibility = View.VISIBLE
                                viewRoomInfoIcon.visibility = View.VISIBLE
                                // The listener is replaced on each click, so the link always opens
                                // the catalogue of the currently selected location.
                                viewRoomInfoTextView.setOnClickListener(object : View.OnClickListener {
                                    override fun onClick(v: View?) {
                                        val catalogueIntent = Intent(Intent.ACTION_VIEW)
                                        catalogueIntent.data = Uri.parse(current.catalogueUrl)
                                        fragment.startActivity(catalogueIntent)
                                    }
                                })
                            }


                            layout.isSelected = true
                            // Uses the first building whose matches accepts the buildingCode; if
                            // none match, no camera move or marker happens.
                            buildings.firstOrNull { it.matches(current.buildingCode) }?.let { building ->
                                val position = building.geo
                                    .geometries
                                    .firstOrNull { it.properties.type == "marker" }
                                    ?.coordinates

                                Log.d("LOC", "Found marker? ${position != null}")
                                Log.d("LOC", "poiint[0] is Double? ${position?.get(0)}")

                                // The coordinates are read with index 1 as latitude and index 0 as
                                // longitude. For example, [lng, lat] becomes LatLng(lat, lng).
                                if (position != null && position[0] is Double) {

                                    val latlng = LatLng(
                                        (position[1] as Double),
                                        (position[0] as Double)
                                    )

                                    // The bounds cover both the building and the user's current
                                    // location, or a fixed fallback coordinate when no location
                                    // value exists yet.
                                    val unevaluatedBounds = LatLngBounds.builder().apply {
                                        include(latlng)
                                        include(
                                            LatLng(
                                                fragment.location.value?.latitude ?: 53.4046927,
                                                fragment.location.value?.longitude ?: -2.9670499
                                            )
                                        )
                                    }

                                    // The map is set up asynchronously and may not be ready yet
                                    val map = try {
                                        fragment.map
                                    } catch (e: UninitializedPropertyAccessException) {
                                        null
                                    }
                                    // The padding is 45 dp converted to pixels; for example,
                                    // density 2.0 gives 90 px. When map is null, the camera does
                                    // not move.
                                    map?.animateCamera(
                                        CameraUpdateFactory.newLatLngBounds(
                                            unevaluatedBounds.build(),
                                            (45 * fragment.resources.displayMetrics.density).toInt()
                                        )
                                    )

                                    // Elvis binds tighter than ==, so a missing context yields
                                    // UI_MODE_NIGHT_UNDEFINED, which compares unequal to YES and
                                    // picks the day icon.
                                    val markerOptions = if (fragment.context?.resources?.configuration?.uiMode?.and(
                                        Configuration.UI_MODE_NIGHT_MASK
                                    )
                                            ?: Configuration.UI_MODE_NIGHT_UNDEFINED == Configuration.UI_MODE_NIGHT_YES
                                    ) {
                                        // Each comma in the address is followed by a line break,
                                        // so the snippet shows the address over several lines.
                                        MarkerOptions()
                                            .position(latlng)
                                            .title(building.name)
                                            .snippet(building.address.replace(",", ",\n"))
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon_night))
                                    } else {
                                        MarkerOptions()
                                            .position(latlng)
                                            .title(building.name)
                                            .snippet(building.address.replace(",", ",\n"))
                                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_pointer))
                                    }
                                    // The first element of the pair is kept and the second is set
                                    // to the building point; with no value yet, the first element
                                    // is null. postValue delivers on the main thread later.
                                    fragment.positions.value?.let {
                                        fragment.positions.postValue(it.copy(second = latlng))
                                    } ?: fragment.positions.postValue(
                                        Pair(
                                            null,
                                            latlng
                                        )
                                    )
                                    // With a ready map, the marker is added and stored in markers,
                                    // so the next click can remove it; otherwise its options wait
                                    // in unAddedMarkers.
                                    map?.let { fragment.markers.add(it.addMarker(markerOptions)) } ?: fragment.unAddedMarkers.add(
                                        markerOptions
                                    )
                                }
                            }
                        } else {
                            // A null or empty virtualText falls back to the generic
                            // virtual-location string; otherwise the text is rendered as HTML.
                            if (current.virtualText.isNullOrEmpty()) {
                                multipleLocationsTextView.text =
                                    fragment.getString(R.string.event_location_virtual)
                            } else {
                                // The flags overload of Html.fromHtml exists only from API 24, so
                                // older devices use the single-argument form.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    multipleLocationsTextView.text =
                                        Html.fromHtml(current.virtualText, Html.FROM_HTML_MODE_LEGACY)
                                } else {
                                    multipleLocationsTextView.text =
                                        Html.fromHtml(current.virtualText)
                                }
                                // LinkMovementMethod makes links in the rendered HTML respond to
                                // taps.
                                multipleLocationsTextView.movementMethod =
                                    LinkMovementMethod()
                            }
                            multipleLocationsTextView.visibility = View.VISIBLE
                            // A virtual location has no place on the map, so any route line is
                            // removed.
                            fragment.polyLine?.remove()
                        }
                    }
                }
            )
            fragment.view!!.findViewById<LinearLayout>(R.id.locationsList).addView(view)
            // A lone location is selected at once, so its marker, camera move or virtual text
            // appears without a tap.
            if (uniqueLocations.size == 1) {
                layout.callOnClick()
            }

        }
    }
}
