/*
 * Formats calendars and dates as English text with an ordinal suffix on the day. Each formatter
 * works out the suffix from the day of the month and quotes it into the SimpleDateFormat pattern
 * as literal text. The Date overloads first build a Calendar, only to read that day.
 */
package uk.ac.mitedor.timetables2.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateFormat {
    /**
     * The quotes stop SimpleDateFormat from treating suffix letters such as "d" in "nd" as pattern
     * fields, so the 2nd of March gives "March 2nd".
     */
    fun monthDay(c: Calendar): String = SimpleDateFormat("MMMM d'${getDayNumberSuffix(c.get(Calendar.DAY_OF_MONTH))}'", Locale.ENGLISH).format(c.time)
    fun dayDateMonth(c: Calendar): String = SimpleDateFormat("EEEE d'${getDayNumberSuffix(c.get(Calendar.DAY_OF_MONTH))}' MMMM", Locale.ENGLISH).format(c.time)
    fun dayDateMonth(d: Date): String {
        // The day is read in the default time zone, which is also the zone the formatter uses.
        val c = Calendar.getInstance().apply { timeInMillis = d.time }
        return SimpleDateFormat("EEEE d'${getDayNumberSuffix(c.get(Calendar.DAY_OF_MONTH))}' MMMM", Locale.ENGLISH).format(d)
    }
    fun dayDateMonthYear(c: Calendar): String = SimpleDateFormat("EEEE d'${getDayNumberSuffix(c.get(Calendar.DAY_OF_MONTH))}' MMMM yyyy", Locale.ENGLISH).format(c.time)
    fun dayDateMonthYear(d: Date): String {
        val c = Calendar.getInstance().apply { timeInMillis = d.time }
        return SimpleDateFormat("EEEE d'${getDayNumberSuffix(c.get(Calendar.DAY_OF_MONTH))}' MMMM yyyy", Locale.ENGLISH).format(d)
    }

    /**
     * Days 11 to 13 take "th" before the last digit is checked, so 12 gives "th", while 21 gives
     * "st" and 23 gives "rd".
     */
    private fun getDayNumberSuffix(day: Int): String {
        if (day in 11..13) return "th"
        return when (day % 10) {
            1 -> "st"
            2 -> "nd"
            3 -> "rd"
            else -> "th"
        }
    }
}
