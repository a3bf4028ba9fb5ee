/*
 * Groups term-week records into consecutive named spans and answers questions about them. The
 * constructor sorts the records by week start and opens a new span whenever the description
 * changes, so each span ends where the next begins and the last ends seven days after the latest
 * week start. A span's teaching flag comes from its first record: a non-empty teaching week number
 * makes it teaching. getSpans and isTeaching use these spans, while weekName reads the raw
 * records.
 */
package uk.ac.mitedor.timetables2.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import uk.ac.mitedor.timetables2.data.TermDatesRaw

class TermDates(val inputDates: List<TermDatesRaw>) {
    private val semesters = ArrayList<DateSpan>()
    init {
        var currentSpan: DateSpan? = null
        // Records with equal descriptions but different teaching week numbers stay in one span;
        // only a change of description closes the current span, ending it at the new record's week
        // start.
        for(x in inputDates.sortedBy { it.calendarWeek.timeInMillis }) {
            if(x.teachingWeekNumber.isNotEmpty()) {
                if(currentSpan == null) {
                    currentSpan = DateSpan()
                    currentSpan.isTeaching = true
                    currentSpan.start = x.calendarWeek
                    currentSpan.name = x.description
                } else if(x.description != currentSpan.name) {
                    if(currentSpan != null) {
                        currentSpan.end = x.calendarWeek
                        semesters.add(currentSpan)
                    }
                    currentSpan = DateSpan()
                    currentSpan.isTeaching = true
                    currentSpan.start = x.calendarWeek
                    currentSpan.name = x.description
                }
            } else {
                if(currentSpan == null) {
                    currentSpan = DateSpan()
                    currentSpan.isTeaching = false
                    currentSpan.start = x.calendarWeek
                    currentSpan.name = x.description
                } else if(x.description != currentSpan.name) {
                    if(currentSpan != null) {
                        currentSpan.end = x.calendarWeek
                        semesters.add(currentSpan)
                    }
                    currentSpan = DateSpan()
                    currentSpan.isTeaching = false
                    currentSpan.start = x.calendarWeek
                    currentSpan.name = x.description
                }
            }
        }
        // Nothing follows the final span, so its end is derived from its last week instead.
        if(currentSpan != null) {
            val tmpCal = Calendar.getInstance()
            // The latest week start is also the last record after sorting, so a final span of one
            // record covers exactly seven days.
            tmpCal.timeInMillis = inputDates.maxOf { it.calendarWeek.timeInMillis }
            tmpCal.add(Calendar.DAY_OF_YEAR, 7) // the last span ends one week after its last week starts
            currentSpan.end = tmpCal
            semesters.add(currentSpan)
        }
    }
    /**
     * Gives one name and date-range pair per span, in ascending start order.
     */
    fun getSpans(): List<Pair<String,String>> {
        val list = ArrayList<Pair<String,String>>()
        for(x in semesters)
            list.add(Pair(x.name, x.getDurationString()))
        return list
    }
    /**
     * A week covers its start day and the six days after it, also across the new year. The first
     * such week in input order wins, and an empty string is returned if none match.
     */
    fun weekName(day:  Calendar): String {
        var x: TermDatesRaw? = null
        for(y in inputDates) {
            val weekStart = y.calendarWeek
            if (!day.before(weekStart) && day.before(y.calendarWeek.apply { add(Calendar.DAY_OF_YEAR, 7) })) {
                x = y
                break
            }
        }
        return x?.weekLabel ?: ""
    }
    /**
     * Spans never overlap, since one ends exactly where the next starts; a day on a shared
     * boundary falls in the later span because the end test is strictly before.
     */
    fun isTeaching(day: Calendar): Boolean {
        for(x in semesters) {
            if(x.contains(day) && x.isTeaching) {
                return true
            }
        }
        return false
    }
    private class DateSpan() {
        var start: Calendar? = null
        var end: Calendar? = null
        var name: String = ""
        val sdf = SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH)
        var isTeaching = false
        fun contains(day: Calendar): Boolean {
            if(start == null || end == null)
                return false
            // The start test compares only the day of year, so any time on the start day counts,
            // even one earlier than the start's time of day.
            return (day.after(start) || day[Calendar.DAY_OF_YEAR] == start?.get(Calendar.DAY_OF_YEAR)) && day.before(end)
        }
        /**
         * Prints the last included day, so a span ending one week after its start shows the start
         * and the sixth day after it.
         */
        fun getDurationString(): String {
            if(start != null && end != null) {
                val tmpEnd = Calendar.getInstance()
                tmpEnd.timeInMillis = end!!.timeInMillis
                tmpEnd.add(Calendar.DAY_OF_YEAR, -1) // end date is the start of the next period, so we need to subtract one day
                return sdf.format(start!!.time) + " - " + sdf.format(tmpEnd.time)
            } else {
                return ""
            }
        }
    }
}
