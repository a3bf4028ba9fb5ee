/*
 * Carries an error message and its type as serializable strings.
 */
package uk.ac.mitedor.timetables2.data

import java.io.Serializable

data class TimetableApiError(val errorMessage: String, val errorType: String) : Serializable
