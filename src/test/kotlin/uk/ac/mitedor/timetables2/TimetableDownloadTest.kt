/*
 * Checks the timetable download in two ways. One test signs in, starts MainActivity and waits
 * until the database holds 11 items and the list adapter shows today's 5. It then checks the
 * stored user details, the back-to-back and clash flags derived for today, and the rows actually
 * laid out. The other test drives TimetablesWebService.getTimetable directly, first with no
 * account and then with a skewed server clock, and checks that both failures reach the callback in
 * order before a normal download succeeds.
 */
package uk.ac.mitedor.timetables2

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uk.ac.mitedor.timetables2.model.TimetableDatabase
import uk.ac.mitedor.timetables2.model.TimetableItem
import uk.ac.mitedor.timetables2.retrofit.TimetablesWebService
import uk.ac.mitedor.timetables2.util.sameDayAs

/** J2: MainActivity with a signed-in account downloads the timetable, stores it and shows today's events. */
@RunWith(RobolectricTestRunner::class)
class TimetableDownloadTest {
    @Test
    fun downloadsStoresAndShowsToday() {
        val app = Host.start()
        signIn(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.findViewById<View>(R.id.calView).isShown)
        val dao = TimetableDatabase.getDatabase(app).TimetableItemDao()
        val list = activity.findViewById<RecyclerView>(R.id.eventListRecyclerView)
        var stored = listOf<TimetableItem>()
        // The condition reads the DAO again on each check, so stored ends up holding the last
        // snapshot, which the later assertions use.
        Host.idleUntil {
            stored = runBlocking(Dispatchers.IO) { dao.getAllDirect() }
            stored.size == 11 && list.adapter!!.itemCount == 5
        }

        val info = app.getSharedPreferences("userInfo", Context.MODE_PRIVATE)
        assertEquals("Jamie Student", info.getString("userRealName", null))
        assertEquals("201234567", info.getString("userId", null))

        // start time -> back-to-back, clash, for today's events (09-10, 10-11, 11-12, 11:30-12:30, 14-15)
        val today = stored.filter { Calendar.getInstance().sameDayAs(it.date) }
        // Worked from the times: 09-10 ends where 10-11 starts, so both are back-to-back; 11-12
        // follows 10-11 and also overlaps 11:30-12:30, so it has both flags; 11:30 only clashes;
        // 14-15 touches nothing.
        assertEquals(mapOf("09:00" to (true to false), "10:00" to (true to false), "11:00" to (true to true),
            "11:30" to (false to true), "14:00" to (false to false)),
            today.associate { it.startTime to (it.isB2B to it.isClash) })
        // The single all-day item carries neither flag, even though it shares the timetable with
        // the flagged events.
        assertEquals(listOf(false to false), stored.filter { it.allDayActivity }.map { it.isB2B to it.isClash })

        // RecyclerView creates its child rows only in a layout pass, so the window is measured and
        // laid out at 1080 by 1920 first.
        activity.window.decorView.run {
            measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            layout(0, 0, 1080, 1920)
        }
        val rows = (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.startTime).text.toString() + " " + it.findViewById<TextView>(R.id.eventTitle).text
        }
        val expected = today.sortedBy { it.startTime }.map { it.startTime + " " + it.activityDescription }
        assertTrue(rows.isNotEmpty())
        // Only the rows that fit on screen exist as children, so the expected list is cut to their
        // count and compared in start-time order.
        assertEquals(expected.take(rows.size), rows)
    }

    /** A failed download, with no account or a server error, reaches the error handler; later downloads still run. */
    @Test
    fun failedDownloadsAreReportedAndLaterOnesRun() {
        val app = Host.start()
        val service = TimetablesWebService(app)
        val errors = CopyOnWriteArrayList<TimetablesWebService.TimeTableError>()
        // No account is signed in yet, so this request fails; the assertion below expects UNKNOWN
        // for it.
        service.getTimetable { errors += it }
        Host.idleUntil { errors.size == 1 }
        signIn(app)
        Host.server.clockSkewSeconds = 3600
        try {
            service.getTimetable { errors += it }
            Host.idleUntil { errors.size == 2 }
        } finally {
            Host.server.clockSkewSeconds = 0
        }
        assertEquals(listOf(TimetablesWebService.TimeTableError.UNKNOWN, TimetablesWebService.TimeTableError.TIMESTAMP), errors)
        // The call without a callback returns a holder whose value fills in once the download
        // succeeds, which shows the earlier failures left the service usable.
        val timetable = service.getTimetable()
        Host.idleUntil { timetable.value != null }
        assertEquals("Jamie Student", timetable.value!!.user.name)
    }
}
