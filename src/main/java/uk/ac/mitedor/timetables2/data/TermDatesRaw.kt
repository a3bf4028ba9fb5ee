/*
 * Holds one row of term-date data and turns its week-commencing string into a fresh Calendar set
 * to local midnight on each access.
 */
package uk.ac.mitedor.timetables2.data

import java.util.Calendar

data class TermDatesRaw(
        val description: String,
        val semesterNumber: String,
        val teachingWeekNumber: String,
        val weekLabel: String,
        val weekNumber: Int,
        val wkCommencingDate : String) {

    val calendarWeek : Calendar get() {
        // Set up time as Midnight to act as a day start benchmark
        val cal = Calendar.getInstance()
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        // Expects day/month/year order, so "05/09/2022" gives day 5, month index 8 (Calendar
        // months start at zero) and year 2022.
        val parts = wkCommencingDate.split("/")
        cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(parts[0]) )
        cal.set(Calendar.MONTH, Integer.parseInt(parts[1])-1 )
        cal.set(Calendar.YEAR, Integer.parseInt(parts[2]) )
        return cal
    }
}
