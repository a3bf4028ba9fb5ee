/*
 * Checks the year view and the term dates list, both opened from MainActivity's drawer, on a
 * screen with the h2000dp qualifier. The academic year is worked out from today's date. Each test
 * waits for the view model's term dates, opens a destination and compares what is drawn with those
 * same dates, so the expectations follow whatever data the server returned. Other checks cover the
 * marking of today, a month tap leading back to the month view, and a redraw when the same term
 * dates are set again.
 */
package uk.ac.mitedor.timetables2

import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.navigation.findNavController
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J7 (year view) and J8 (term dates list), reached from the drawer. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class YearAndTermDatesTest {

    /**
     * Worked example: in March the month is before SEPTEMBER, so the academic year began in the
     * previous calendar year; in October it is the current year.
     */
    private val academicYear = Calendar.getInstance().let { if (it[Calendar.MONTH] < Calendar.SEPTEMBER) it[Calendar.YEAR] - 1 else it[Calendar.YEAR] }
    /**
     * Week commencing dates in the term data are parsed with this unpadded day/month/year pattern.
     */
    private val weekFormat = SimpleDateFormat("d/M/yyyy", Locale.ENGLISH)

    @Test
    fun yearViewShadesTeachingWeeksMarksTodayAndOpensMonth() {
        val activity = launchMain().get()
        val nav = activity.findNavController(R.id.fragment3)
        // The shading checks below go through these same term dates, so they must be loaded first.
        Host.idleUntil { activity.calViewModel.termDatesRaw.value != null }
        activity.findViewById<View>(R.id.menuYearView).performClick()
        // The wait needs both the destination and at least one drawn TableRow, because the tables
        // fill in after the fragment is shown.
        Host.idleUntil { nav.currentDestination?.id == R.id.yearViewFragment && (activity.shown().view as? ViewGroup)?.allViews()?.any { it is TableRow } == true }
        assertEquals("$academicYear / ${academicYear + 1}", activity.supportActionBar!!.title)

        val tables = (activity.shown().requireView() as ViewGroup).allViews().filterIsInstance<TableLayout>()
        // The first cell of each month table's first row holds the month's name.
        val names = tables.map { ((it.getChildAt(0) as TableRow).getChildAt(0) as TextView).text.toString() }
        assertEquals(listOf("September", "October", "November", "December", "January", "February", "March", "April",
            "May", "June", "July", "August"), names)
        // Each table carries the first day of its month as a millis tag, and September's must be
        // the 1st of the academic year's September.
        val september = Calendar.getInstance().apply { timeInMillis = tables[0].tag as Long }
        assertEquals(listOf(academicYear, Calendar.SEPTEMBER, 1), listOf(september[Calendar.YEAR], september[Calendar.MONTH], september[Calendar.DAY_OF_MONTH]))

        // Every week's Monday is shaded exactly when the term dates make it a teaching week.
        val cell = { c: Calendar ->
            val table = tables[(c[Calendar.MONTH] - Calendar.SEPTEMBER + 12) % 12]
            table.allViews().filterIsInstance<TextView>().drop(1).first { it.text == c[Calendar.DAY_OF_MONTH].toString() }
        }
        // none is the background of an unshaded day. cell finds a month's table by its offset from
        // September, e.g. February gives (1 - 8 + 12) % 12 = 5, then skips the header cell and
        // finds the day's number.
        val none = R.drawable.term_date_bg_none
        for (week in activity.calViewModel.termDatesRaw.value!!) {
            val monday = Calendar.getInstance().apply { time = weekFormat.parse(week.wkCommencingDate)!! }
            // Weeks from next September on fall outside the twelve tables, so they are skipped;
            // year * 12 + month compares whole months in one number.
            if (monday[Calendar.YEAR] * 12 + monday[Calendar.MONTH] >= (academicYear + 1) * 12 + Calendar.SEPTEMBER) continue
            val shade = shadowOf(cell(monday).background).createdFromResId
            // The week's date is the assertion message, so a failure names the week.
            assertEquals(week.wkCommencingDate, week.teachingWeekNumber.isNotEmpty(), shade != none)
        }
        // Today is marked.
        assertTrue(cell(Calendar.getInstance()).isSelected)

        // Tapping a month returns to the month view on it.
        val february = Calendar.getInstance().apply { timeInMillis = tables[5].tag as Long }
        // tables[5] is February, five months after September.
        tables[5].performClick()
        Host.idleUntil { nav.currentDestination?.id == R.id.calContainerFragment && activity.supportActionBar!!.title == "February ${academicYear + 1}" }
        assertEquals(february[Calendar.DAY_OF_YEAR], activity.calViewModel.selectedDay.value!![Calendar.DAY_OF_YEAR])
        // selectedMonth numbers its months from 1, so February is checked as 2 in the year after
        // the academic year's start.
        assertEquals(listOf(academicYear + 1, 2), activity.calViewModel.selectedMonth.value!!.let { listOf(it.year, it.month) })
    }

    @Test
    fun yearViewDrawnAfreshWhenTermDatesComeAgain() {
        val activity = launchMain().get()
        Host.idleUntil { activity.calViewModel.termDatesRaw.value != null }
        activity.findViewById<View>(R.id.menuYearView).performClick()
        Host.idleUntil { (activity.shown().view as? ViewGroup)?.allViews()?.any { it is TableRow } == true }
        val rows = { (activity.shown().requireView() as ViewGroup).allViews().filterIsInstance<TableLayout>().map { it.childCount } }
        // Setting termDatesRaw to its own value makes its observers run again; the row counts must
        // not change, so a redraw replaces the rows rather than adding to them.
        val before = rows()
        (activity.calViewModel.termDatesRaw as MutableLiveData).value = activity.calViewModel.termDatesRaw.value
        assertEquals(before, rows())
    }

    @Test
    fun termDatesListOneRowPerSpan() {
        val activity = launchMain().get()
        activity.findViewById<View>(R.id.menuTermDates).performClick()
        Host.idleUntil { activity.findViewById<ViewGroup>(R.id.termDatesLayout)?.allViews()?.any { it.id == R.id.dateName } == true }
        assertEquals("$academicYear / ${academicYear + 1}", activity.findViewById<TextView>(R.id.termPeriod).text.toString())
        // Span rows are containers that hold a dateName view; the TextView itself also matches its
        // own id, so it is left out to count each row once.
        val rows = activity.findViewById<ViewGroup>(R.id.termDatesLayout).allViews().filter { it.findViewById<View>(R.id.dateName) != null && it !is TextView }
        // Semester 2 appears twice because the Easter vacation splits it: there is one row for
        // each run of weeks, not one per name.
        assertEquals(listOf("Welcome Week", "Semester 1", "Christmas Vacation", "Semester 1 Examinations", "Semester 2",
            "Easter Vacation", "Semester 2", "Semester 2 Examinations", "Summer Vacation"), rows.map { it.text(R.id.dateName) })

        // Each range runs from its first Monday to the Sunday of its last week.
        val weeks = activity.calViewModel.termDatesRaw.value!!
        // Adds plus days to a week's Monday; plus 6 gives that week's Sunday.
        val day = { s: String, plus: Int -> Calendar.getInstance().apply { time = weekFormat.parse(s)!!; add(Calendar.DAY_OF_YEAR, plus) }.time }
        val format = SimpleDateFormat("dd MMMM yyyy", Locale.ENGLISH)
        assertEquals(format.format(day(weeks.first().wkCommencingDate, 0)) + " - " + format.format(day(weeks.first().wkCommencingDate, 6)),
            rows.first().text(R.id.dateRange))
        // The summer span runs from its first week's Monday to its last week's Sunday, so the
        // range takes first and last separately.
        val summer = weeks.filter { it.description == "Summer Vacation" }
        assertEquals(format.format(day(summer.first().wkCommencingDate, 0)) + " - " + format.format(day(summer.last().wkCommencingDate, 6)),
            rows.last().text(R.id.dateRange))
    }
}
