package uk.ac.mitedor.timetables2.data

import java.io.Serializable

/**
 * One place an event is held, as the timetable JSON gives it. A virtual location has no building;
 * its virtualText (HTML, may be null) says where to join instead. Serializable because Item and
 * TimetableItem hold lists of these.
 */
data class Location(
    val locationDesc: String,
    val isVirtual: Boolean,
    val catalogueUrl: String,
    val buildingCode: String,
    val virtualText: String?
) : Serializable {

    /**
     * True if the description contains the term, ignoring case on both sides, so the search
     * term may be passed as typed.
     */
    fun match(term: String) = locationDesc.contains(term, true)
}
