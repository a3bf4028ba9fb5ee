/*
 * Gson-mapped timetable response, where the user field is read from either a "staff" or a
 * "student" key.
 */
package uk.ac.mitedor.timetables2.data

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class TimetableData (
    val schedule: List<Schedule>,
    @SerializedName(value="staff", alternate = ["student"])    val user: User,
    val status: String,
    val timePeriod: TimePeriod) : Serializable
