/*
 * Holds one timetabled activity as a serializable data class and offers substring searches over
 * its text fields. The search methods answer with a Boolean, except locationMatch, which returns
 * the matching locations. Only isB2B and isClash are mutable, so they can be changed after the
 * item is built.
 */
package uk.ac.mitedor.timetables2.model

import java.io.Serializable
import java.util.Date
import uk.ac.mitedor.timetables2.data.Academic
import uk.ac.mitedor.timetables2.data.Location

data class TimetableItem (val uniqueId : String,
                          val activityDescription : String ,
                          val activityId  : String ,
                          val activityName : String ,
                          val activityType : String,
                          val academics   : List<Academic>?,
                          val allDayActivity : Boolean,
                          val departmentHostKey : String,
                          val departmentName  : String,
                          val endTime     : String,
                          val eventDurationMins : String,
                          val locations   : List<Location>,
                          val moduleDescription :String,
                          val moduleId : String,
                          val moduleUrl : String,
                          val startTime   : String,
                          val dateDescription : String,
                          val streamId : String?,
                          var isB2B       : Boolean,
                          var isClash     : Boolean,
                          val date : Date,
                          val week        : String,
                          val isRemote        : Boolean,
                          val remoteType        : String?,
                          val remoteText1        : String?,
                          val auth        : String?,
                          val remoteUrl        : String?,
                          val deliveryType     : Int
) : Serializable
{
    // Lowercases each field but not the term, so callers must pass a lowercase term: "cs101" finds
    // moduleId "CS101", but "CS101" does not.
    fun anyMatch(term:String) = ( activityDescription.toLowerCase().contains(term) ||
                activityId.toLowerCase().contains(term) ||
                activityName.toLowerCase().contains(term) ||
                moduleDescription.toLowerCase().contains(term) ||
                moduleId.toLowerCase().contains(term))


    // Same lowercase-term precondition as anyMatch, applied to moduleId alone.
    fun codeMatch(term:String) = moduleId.toLowerCase().contains(term)

    // Matches on the three free-text name and description fields, ignoring both IDs.
    fun descMatch(term:String) = (activityDescription.toLowerCase().contains(term) ||
            activityName.toLowerCase().contains(term) ||
            moduleDescription.toLowerCase().contains(term))

    // Passes ignoreCase = true, so unlike the other matchers the term may be in any case: "CS101"
    // matches "cs101".
    fun moduleMatch(term:String) = (moduleDescription.toLowerCase().contains(term, true) || moduleId.toLowerCase().contains(term, true))


    // Returns the sublist of locations whose own match accepts the term, empty when none do,
    // rather than a Boolean.
    fun locationMatch(term:String) = locations.filter { it.match(term) }




}
