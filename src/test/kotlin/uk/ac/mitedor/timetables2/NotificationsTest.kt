package uk.ac.mitedor.timetables2

import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.preference.PreferenceManager
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.ac.mitedor.timetables2.view.NotificationFragment

/** J9: drawer Notifications -> today's notifications with their age, older ones with their date. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    private val placeholder = "You don't have any notifications."

    /**
     * Runs [block] with the device (and the stand-in server in the same JVM) in a zone where it is now between
     * [hour]:00 and [hour]:59, so which sample notifications fall on "today" does not hang on when the test runs.
     */
    private fun <T> atLocalHour(hour: Int, block: () -> T): T {
        val saved = TimeZone.getDefault()
        val offset = Math.floorMod(hour - ZonedDateTime.now(ZoneOffset.UTC).hour + 12, 24) - 12
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours(offset)))
        try {
            return block()
        } finally {
            TimeZone.setDefault(saved)
        }
    }

    /** Signs in, taps Notifications in the drawer and returns the "title|time" rows of today's and older lists. */
    private fun openNotifications(user: String, password: String): Pair<List<String>, List<String>> {
        val app = RuntimeEnvironment.getApplication()
        signIn(app, user, password)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("onboardversion", 1).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.menuNotifications).performClick()
        val rows = { id: Int ->
            activity.findViewById<LinearLayout?>(id)?.let { list ->
                (0 until list.childCount).map { list.getChildAt(it).textOf(R.id.notificationTitle) + "|" + list.getChildAt(it).textOf(R.id.notificationTime) }
            }.orEmpty()
        }
        Host.idleUntil { rows(R.id.todayNotifications).isNotEmpty() && rows(R.id.olderNotifications).isNotEmpty() }
        return rows(R.id.todayNotifications) to rows(R.id.olderNotifications)
    }

    private fun daysAgo(hours: Int) = SimpleDateFormat("E dd MMM yyyy", Locale.ENGLISH).format(Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, -hours) }.time)

    @Test
    fun todaysWithAgeOlderWithDate() = atLocalHour(21) {
        val app = Host.start()
        val (today, older) = openNotifications("jstudent", "student-pass")
        // The retired device's notification is not this device's; the older ones come newest first.
        assertEquals(listOf("Room change|5mins ago", "Recording available|45mins ago"), today)
        assertEquals(listOf("Library hours|" + daysAgo(26), "Welcome back|" + daysAgo(144)), older)

        // Both lists were asked for this user and this device: today from midnight to midnight, older since 2016.
        val uuid = app.getSharedPreferences("push", 0).getString("uuid", null)
        val day = SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH)
        val midnight = day.format(Calendar.getInstance().time) + " 00:00"
        val tomorrow = day.format(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }.time) + " 00:00"
        val asked = Host.server.log().filter { it.startsWith("GET alerts.example /api/services/getnotifications?") }
            .map { line -> line.substringAfter('?').split('&').associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") } }
            .filter { it["deviceid"] == uuid }
        assertTrue(asked.all { it["username"] == "jstudent" })
        assertEquals(setOf(midnight to tomorrow, "2016-01-01 00:00" to midnight), asked.map { it["startdate"] to it["enddate"] }.toSet())
    }

    @Test
    fun ageWordingAndEmptyLists() {
        // Late in the day both of this user's notifications are today's: hours and minutes, then hours only from ten.
        Host.start()
        val (today, older) = atLocalHour(21) { openNotifications("pgstudent", "research-pass") }
        assertEquals(listOf("Supervision moved|2hrs 30mins ago", "Thesis draft due|11hrs ago"), today)
        assertEquals(listOf("$placeholder|"), older)

        // Just after midnight both are older and dated, and today's list shows the placeholder without a time.
        atLocalHour(1) {
            val (today2, older2) = openNotifications("pgstudent", "research-pass")
            assertEquals(listOf("$placeholder|"), today2)
            assertEquals(listOf("Supervision moved|" + daysAgo(3), "Thesis draft due|" + daysAgo(11)), older2)
        }
    }

    @Test
    fun leftWhileItsListsLoad() {
        val app = Host.start()
        signIn(app)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("onboardversion", 1).commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().findViewById<View>(R.id.menuNotifications).performClick()
        // The screen comes up and asks for its lists; the app is left before they reach it.
        while (controller.get().shown() !is NotificationFragment) shadowOf(Looper.getMainLooper()).runOneTask()
        Thread.sleep(500)
        controller.pause().stop().destroy()
        Host.idleUntil { true }
        assertTrue(controller.get().isDestroyed)
    }

    @Test
    fun timeStringRoundTrip() = with(NotificationFragment()) {
        val cal = Calendar.getInstance().apply { clear(); set(2026, Calendar.MARCH, 5, 7, 8, 9); set(Calendar.MILLISECOND, 45) }
        assertEquals("2026-03-05T07:08:09.045", cal.calToTimeStr())
        assertEquals(cal.timeInMillis, "2026-03-05T07:08:09.045".timeStrToCalendar().timeInMillis)
        val dec = "2025-12-31T23:59:59.999".timeStrToCalendar()
        assertEquals("2025-12-31T23:59:59.999", dec.calToTimeStr())
    }
}

private fun View.textOf(id: Int): String = findViewById<TextView>(id).text.toString()
