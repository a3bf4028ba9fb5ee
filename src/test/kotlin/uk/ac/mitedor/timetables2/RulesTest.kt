/*
 * Checks the pure rules behind the screens by feeding fixed inputs to TermDates, TimetableItem's
 * matchers, DateFormat and DayListPagerAdapter and comparing the results with hand-worked
 * expectations. Each test builds its own data, so none depends on a downloaded timetable. Only the
 * day-page test needs an activity, and it changes the default time zone, which it puts back
 * afterwards.
 */
package uk.ac.mitedor.timetables2

import androidx.fragment.app.FragmentActivity
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uk.ac.mitedor.timetables2.adapters.DayListPagerAdapter
import uk.ac.mitedor.timetables2.data.Location
import uk.ac.mitedor.timetables2.data.TermDatesRaw
import uk.ac.mitedor.timetables2.model.TimetableItem
import uk.ac.mitedor.timetables2.util.DateFormat
import uk.ac.mitedor.timetables2.util.TermDates

/** The rules the main screens rest on: term spans, week names, teaching days, search matchers, date suffixes, day pages. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    /**
     * The month argument is 1-based and m - 1 turns it into Calendar's 0-based month. clear()
     * first zeroes the time fields, so each day starts at midnight.
     */
    private fun day(y: Int, m: Int, d: Int) = Calendar.getInstance().apply { clear(); set(y, m - 1, d) }

    @Test
    fun termSpansWeekNamesAndTeachingDays() {
        // An empty week number marks a named, non-teaching week, whose label is its description;
        // numbered weeks are labelled "Week n".
        val week = { desc: String, n: String, date: String -> TermDatesRaw(desc, "1", n, if (n.isEmpty()) desc else "Week $n", 0, date) }
        val terms = TermDates(listOf(week("Semester 1", "2", "8/12/2025"), // out of order: spans follow the dates
            week("Welcome Week", "", "24/11/2025"), week("Semester 1", "1", "1/12/2025"),
            week("Christmas Vacation", "", "15/12/2025"), week("Christmas Vacation", "", "22/12/2025"),
            week("Christmas Vacation", "", "29/12/2025"), week("Semester 1", "3", "5/1/2026"), week("Semester 1", "4", "12/1/2026")))
        // Consecutive weeks with the same description merge into one span, which ends six days
        // after its last week starts. For example, Christmas weeks starting 15, 22 and 29 December
        // end on 4 January.
        assertEquals(listOf(
            "Welcome Week" to "24 November 2025 - 30 November 2025",
            "Semester 1" to "01 December 2025 - 14 December 2025",
            "Christmas Vacation" to "15 December 2025 - 04 January 2026",
            "Semester 1" to "05 January 2026 - 18 January 2026"), terms.getSpans())
        // The days sit on span edges. 19 January falls after the last listed week, so it has no
        // week name and no teaching.
        val days = listOf(day(2025, 11, 30), day(2025, 12, 1), day(2025, 12, 14), day(2025, 12, 15), day(2026, 1, 2),
            day(2026, 1, 5), day(2026, 1, 18), day(2026, 1, 19))
        assertEquals(listOf("Welcome Week", "Week 1", "Week 2", "Christmas Vacation", "Christmas Vacation", "Week 3", "Week 4", ""),
            days.map { terms.weekName(it) })
        assertEquals(listOf(false, true, true, false, false, true, true, false), days.map { terms.isTeaching(it) })
    }

    @Test
    fun searchMatchers() {
        val it = TimetableItem("u", "Calculus Lecture", "MATH101-LEC-01", "MATH101/LEC/03", "Lecture", null, false, "", "", "10:00", "60",
            listOf(Location("Central Teaching Hub - Lecture Theatre B", false, "", "", null), Location("Online", true, "", "", null)),
            "Calculus I", "MATH101", "", "09:00", "", null, false, false, Date(0), "", false, null, null, null, null, 2)
        // anyMatch compares with lower-cased fields; the screens lower-case the term first.
        assertEquals(listOf(true, true, true, false), listOf("calculus", "math101", "lec/03", "Calculus").map { t -> it.anyMatch(t) })
        // Mixed case still matches here. "Lecture" appears in the activity name and the room, yet
        // fails, so only module fields are searched.
        assertEquals(listOf(true, true, false), listOf("CALC", "Math101", "Lecture").map { t -> it.moduleMatch(t) })
        // Only the matching Location objects come back; "Online" is left out.
        assertEquals(listOf("Central Teaching Hub - Lecture Theatre B"), it.locationMatch("THEATRE").map { l -> l.locationDesc })
        assertEquals(emptyList<Location>(), it.locationMatch("lab"))
    }

    @Test
    fun dateSuffixes() {
        // 11 to 13 take "th" even though they end in 1 to 3.
        assertEquals(listOf("1st", "2nd", "3rd", "4th", "11th", "12th", "13th", "21st", "22nd", "23rd", "24th", "31st"),
            listOf(1, 2, 3, 4, 11, 12, 13, 21, 22, 23, 24, 31).map { DateFormat.monthDay(day(2026, 1, it)).removePrefix("January ") })
        assertEquals("Thursday 17th December 2026", DateFormat.dayDateMonthYear(day(2026, 12, 17)))
        assertEquals("Wednesday 2nd December", DateFormat.dayDateMonth(day(2026, 12, 2).time))
    }

    @Test
    fun dayPagesStartOnFirstOfSeptemberAndKeepTheirDayAcrossClockChanges() {
        val zone = TimeZone.getDefault()
        // Where 1 September is in standard time and summer time starts in October, as in Sydney.
        TimeZone.setDefault(TimeZone.getTimeZone("Australia/Sydney"))
        try {
            val host = Robolectric.setupActivity(FragmentActivity::class.java)
            val pages = DayListPagerAdapter(host, host.supportFragmentManager)
            val first = pages.calcDay(0)
            val now = Calendar.getInstance()
            // Pages count from the academic year's start. A run in March 2026 expects 1 September
            // 2025.
            val year = if (now[Calendar.MONTH] < Calendar.SEPTEMBER) now[Calendar.YEAR] - 1 else now[Calendar.YEAR]
            // Hour 0 shows that the first page starts at midnight local time.
            assertEquals(listOf(year, Calendar.SEPTEMBER, 1, 0), listOf(first[Calendar.YEAR], first[Calendar.MONTH], first[Calendar.DAY_OF_MONTH], first[Calendar.HOUR_OF_DAY]))
            // A year of pages, over both clock changes: each day maps back to its own page.
            assertEquals((0 until 366).toList(), (0 until 366).map { pages.calcPos(pages.calcDay(it)) })
        } finally {
            // The zone is restored even on failure, so later tests keep the JVM default.
            TimeZone.setDefault(zone)
        }
    }
}
