package uk.ac.mitedor.timetables2.data

import java.io.Serializable

/**
 * One day of the timetable: date is "yyyy-MM-dd", week the week label and dateDescription the
 * day as text. Every item of the day shares these values.
 */
data class Schedule(
    val items: List<Item>,
    val date: String,
    val week: String,
    val dateDescription: String
) : Serializable
