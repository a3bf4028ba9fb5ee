/*
 * Holds an academic's name, email and phone number; Serializable, so instances can be written with
 * Java object serialization.
 */
package uk.ac.mitedor.timetables2.data

import java.io.Serializable

data class Academic (
    val fullName: String,
    val email: String,
    val phoneNumber: String
) : Serializable
