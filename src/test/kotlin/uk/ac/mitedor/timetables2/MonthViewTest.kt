package uk.ac.mitedor.timetables2

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uk.ac.mitedor.timetables2.drawable.MultiDotDrawable
import uk.ac.mitedor.timetables2.util.DateFormat
import uk.ac.mitedor.timetables2.util.TermDates
import uk.ac.mitedor.timetables2.util.setStartOfDay

/** J3: the month grid, the day list under it, the date header and week label, the day pager. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MonthViewTest {

    private fun day(offset: Int) = Calendar.getInstance().apply { setStartOfDay(); add(Calendar.DAY_OF_YEAR, offset) }

    /** The rows of the day page the pager shows (the only resumed page). */
    private fun MainActivity.dayRows(): List<View> {
        val dayList = shown().childFragmentManager.findFragmentById(R.id.dayListFragment)!!
        val page = dayList.childFragmentManager.fragments.first { it.isResumed }
        return page.requireView().findViewById<RecyclerView>(R.id.eventListRecyclerView).rows()
    }

    /** The number of dots drawn on the grid cell of [c]'s day (the grid shows [c]'s month). */
    private fun MainActivity.dots(c: Calendar): Int {
        val cell = findViewById<MaterialCalendarView>(R.id.calView).allViews().first {
            it.javaClass.simpleName == "DayCell" && (it as TextView).text == c[Calendar.DAY_OF_MONTH].toString()
        }
        val bg = cell.javaClass.getDeclaredField("decorBackground").apply { isAccessible = true }.get(cell)
        return ((bg as MultiDotDrawable).constantState as MultiDotDrawable.MultiDotDrawableState).count
    }

    private fun MainActivity.header(c: Calendar) {
        val raw = calViewModel.termDatesRaw.value!!
        assertEquals(DateFormat.dayDateMonthYear(c), findViewById<TextView>(R.id.dateText).text.toString())
        val week = findViewById<TextView>(R.id.weekText).text.toString()
        assertTrue(week.isNotEmpty())
        assertEquals(TermDates(raw).weekName(c), week)
    }

    @Test
    fun monthGridDayListHeaderPagerAndJumpBack() {
        val controller = launchMain()
        val activity = controller.get()
        settle { activity.calViewModel.termDatesRaw.value != null && activity.dayRows().size == 5 }
        val today = day(0)

        // Today's list: times, title, first location, badges (back-to-back, clash), delivery icons.
        val rows = activity.dayRows()
        assertEquals(listOf("09:00", "10:00", "Introduction to Programming Lecture", "Central Teaching Hub - Lecture Theatre A"),
            listOf(rows[0].text(R.id.startTime), rows[0].text(R.id.endTime), rows[0].text(R.id.eventTitle), rows[0].text(R.id.eventLocation)))
        val badge = { r: View -> r.findViewById<View>(R.id.eventInfoBadgeInline) }
        assertEquals(View.VISIBLE, badge(rows[0]).visibility)
        assertTrue(!badge(rows[0]).isSelected && badge(rows[3]).isSelected)
        assertEquals("Calculus Seminar", rows[3].text(R.id.eventTitle))
        assertEquals(View.GONE, badge(rows[4]).visibility)
        assertEquals(View.VISIBLE, rows[4].findViewById<View>(R.id.online).visibility)
        assertEquals(View.VISIBLE, rows[0].findViewById<View>(R.id.onCampus).visibility)
        activity.header(today)
        assertEquals(java.text.SimpleDateFormat("MMMM yyyy", java.util.Locale.ENGLISH).format(today.time),
            activity.supportActionBar!!.title)
        // Single dots: one on today and on another day with events, none on a free day of the month shown.
        val free = day(if (day(4)[Calendar.MONTH] == today[Calendar.MONTH]) 4 else -4)
        assertEquals(listOf(1, 0), listOf(activity.dots(today), activity.dots(free)))

        // Swiping the day pager to the left moves the list, the header and the grid to tomorrow.
        val pager = activity.findViewById<ViewPager>(R.id.dayViewPager)
        val t = SystemClock.uptimeMillis()
        val y = pager.height / 2f
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pager.width - 10f, y, 0))
        for (i in 1..10) pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE, pager.width - 10f - i * pager.width * 0.08f, y, 0))
        pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, pager.width * 0.1f, y, 0))
        val tomorrow = day(1)
        settle { true }
        assertEquals(tomorrow.time, activity.calViewModel.selectedDay.value!!.time)
        // The pager settles on the new page while frames are drawn; here the test draws them, as the host's screen would.
        val frame = Canvas(Bitmap.createBitmap(pager.rootView.width, pager.rootView.height, Bitmap.Config.ARGB_8888))
        settle {
            pager.rootView.draw(frame)
            activity.dayRows().firstOrNull()?.text(R.id.eventTitle) == "Careers Fair"
        }
        activity.header(tomorrow)

        // Tapping a free day in the grid shows the empty day.
        val cell = activity.findViewById<MaterialCalendarView>(R.id.calView).allViews().first {
            it.javaClass.simpleName == "DayCell" && (it as TextView).text == free[Calendar.DAY_OF_MONTH].toString()
        }
        cell.performClick()
        settle { activity.dayRows().singleOrNull()?.text(R.id.eventTitle) == "No events today" }
        activity.header(free)

        // Back within 12 minutes: the chosen day stays; 13 minutes after the pause it jumps back to today.
        controller.pause().resume()
        settle { true }
        assertEquals(free, activity.calViewModel.selectedDay.value)
        controller.pause()
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putLong("lastResume", Calendar.getInstance().timeInMillis - 13 * 60 * 1000).commit()
        controller.resume()
        settle { activity.calViewModel.selectedDay.value == today && activity.dayRows().size == 5 }
        activity.header(today)

        // With the showMultiDots preference on, a rebuilt grid draws one dot per event.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("showMultiDots", true).commit()
        controller.recreate()
        val again = controller.get()
        try {
            settle { again.calViewModel.allEvents.value != null && again.dots(today) == 5 }
        } catch (e: IllegalStateException) {
            throw AssertionError("same ${again === activity} pref ${PreferenceManager.getDefaultSharedPreferences(again).getBoolean("showMultiDots", false)} dots " +
                (-3..3).map { again.dots(day(it)) } + " sel ${again.calViewModel.selectedDay.value?.time}")
        }
        assertNotEquals(0, again.dots(day(if (day(1)[Calendar.MONTH] == today[Calendar.MONTH]) 1 else -1)))
    }
}
