package uk.ac.mitedor.timetables2.data

import java.io.Serializable

/**
 * A member of staff as stored by TimetableTypeConverter's staff lists; the same fields as an
 * Academic.
 */
data class Staff(
    val fullName: String,
    val email: String,
    val phoneNumber: String
) : Serializable
