/*
 * Pairs start and end date strings, serializable for passing within TimetableData.
 */
package uk.ac.mitedor.timetables2.data

import java.io.Serializable

data class TimePeriod(val endDate: String, val startDate: String) : Serializable
