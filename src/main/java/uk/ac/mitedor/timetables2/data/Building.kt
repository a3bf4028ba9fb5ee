package uk.ac.mitedor.timetables2.data

import java.io.Serializable
import java.util.Locale

/* A location string from the timetable is matched against a building in matches(), ignoring case, first against
the _id and then against the alternate names. As a special case the key 'gsteph' also matches the building whose
_id is 'gord'. */


data class Building(
    val _id:                    String,
    val address:                String,
    val alternateNames:         List<String>?,   // this can be null
    val buildingNumbers:        List<String>?,   // this can be null
    val campus:                 String,
    val contact:                Contact,
    val description:            String,
    val disabilityAccessInfo:   DisabilityAccessInfo,
    val geo:                    Geo,
    val hasMap:                 String,
    val image:                  String,
    val name:                   String,
    val sameAs:                 String,
    val studentAccommodation:   Boolean,
    val tstamp:                 Int,
    val type:                   String
): Serializable {

    /**
     * Returns true if id equals _id or any alternate name, ignoring case, else false.
     * Locale.ENGLISH keeps lowercasing independent of the device locale, so 'I' always becomes
     * 'i'. E.g. "GSTEPH" matches a building whose _id is "Gord".
     */
    fun matches(id: String): Boolean {

        // If it finds an _id match then okay ignoring case.

        return when {
            // Match with the _id first. If a match then return true. If not try the alternate names that are
            // meant to be shorter names for the building but removing any case considerations
            (id.toLowerCase(Locale.ENGLISH) == _id.toLowerCase(Locale.ENGLISH)) -> {
                true
            }
            else -> {
                // Search through the alternate names list, if present.

                if ((alternateNames!=null) &&
                    (alternateNames.map { it.toLowerCase(Locale.ENGLISH) }).contains(id.toLowerCase(Locale.ENGLISH))) {
                    // A null alternateNames list is skipped, falling through to the special case.
                    true
                }
                else
                    // not found by name, check the special case
                    if ((id.toLowerCase(Locale.ENGLISH)=="gsteph") && (_id.toLowerCase(Locale.ENGLISH) == "gord")) {
                        // Only reached when neither _id nor any alternate name matched.
                        true
                    }
                    else
                        false
            }
        }
    }
}
