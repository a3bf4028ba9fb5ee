/*
 * Extension helpers on Calendar for weekday numbering, day comparison, month-end detection and
 * truncation to midnight.
 */
package uk.ac.mitedor.timetables2.util

import java.util.Calendar
import java.util.Date

/**
 * Moves DAY_OF_WEEK forward one day and wraps Saturday to Sunday: Sunday (1) gives 2, Friday (6)
 * gives 7, Saturday (7) gives 1.
 */
val Calendar.realDayOfWeek : Int
    get() = if(this.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY) this.get(Calendar.DAY_OF_WEEK) + 1 else Calendar.SUNDAY

/**
 * Only the DAY_OF_YEAR fields are compared; the year is not read.
 */
fun Calendar.sameDayAs(day: Calendar) = this.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)

fun Calendar.sameDayAs(day: Date) = this.sameDayAs(Calendar.getInstance().apply { this.timeInMillis = day.time })

/**
 * Works on a copy so the receiver is not changed. It adds one day and compares months, so January
 * 31 becomes February 1 and returns true.
 */
fun Calendar.lastDayOfMonth(): Boolean =
    Calendar.getInstance().apply { this.timeInMillis = this@lastDayOfMonth.timeInMillis }.let {
        it.add(Calendar.DAY_OF_YEAR, 1)
        this.get(Calendar.MONTH) != it.get(Calendar.MONTH)
    }

/**
 * Mutates the receiver in place, keeping its date and time zone.
 */
fun Calendar.setStartOfDay(){
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}
