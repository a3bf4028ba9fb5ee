package uk.ac.mitedor.timetables2.data

import java.io.Serializable

/**
 * The staff member or student the timetable belongs to; id is the staff or student number.
 */
data class User(
    val name: String,
    val id: String
) : Serializable
