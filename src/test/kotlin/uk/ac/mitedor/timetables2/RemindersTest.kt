package uk.ac.mitedor.timetables2

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.preference.PreferenceManager
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNotificationManager
import uk.ac.mitedor.timetables2.reciever.MidnightAlarmReciever
import uk.ac.mitedor.timetables2.retrofit.TimetablesWebService

/**
 * J12: reminders before today's events and the daily summary. The sample timetable has today's events at
 * 09:00, 10:00, 11:00 (back to back), 11:30 (clashing with 11:00) and 14:00; the default time zone is set so
 * that the real clock reads 10:30, whenever the test runs.
 */
@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun localTimeIs(hour: Int, minute: Int) {
        val utcMinutes = Instant.now().epochSecond / 60 % (24 * 60)
        val offset = hour * 60 + minute - utcMinutes
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%s%02d:%02d".format(if (offset < 0) "-" else "+", Math.abs(offset) / 60, Math.abs(offset) % 60)))
    }

    /**
     * Android starts the app in a new process, where the start-up provider makes WorkManager for that
     * Application; Robolectric keeps the first run's WorkManager for the whole JVM, so each run gets its own.
     */
    private fun startWorkManager(app: Application) {
        val configuration = Configuration.Builder().build()
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, configuration, WorkManagerTaskExecutor(configuration.taskExecutor)))
    }

    private fun enqueued(app: Application, tag: String) =
        WorkManager.getInstance(app).getWorkInfosByTag(tag).get().filter { it.state == WorkInfo.State.ENQUEUED }

    private fun daily(app: Application) = WorkManager.getInstance(app).getWorkInfosForUniqueWork("dailyNotification").get()
        .single { it.state == WorkInfo.State.ENQUEUED }

    /** The local time a request is due at, from the delay WorkManager stored for it. */
    private fun dueAt(app: Application, work: WorkInfo): String {
        var delay = 0L
        thread { delay = WorkManagerImpl.getInstance(app).workDatabase.workSpecDao().getWorkSpec(work.id.toString()).initialDelay }.join()
        return SimpleDateFormat("HH:mm", Locale.ENGLISH).format(Date(Calendar.getInstance().timeInMillis + delay))
    }

    /** Runs a request as the system's job scheduler does when it falls due: WorkManager starts its worker. */
    private fun runDue(app: Application, work: WorkInfo) = WorkManagerImpl.getInstance(app).startWork(work.id.toString())

    private fun text(manager: ShadowNotificationManager, id: Int) =
        manager.getNotification(id)?.let { "${it.extras.getString("android.title")}: ${it.extras.getString("android.text")}" }

    @Test
    fun storedTimetableGetsRemindersAndADailySummary() {
        val app = Host.start()
        startWorkManager(app)
        signIn(app)
        localTimeIs(10, 30)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // After the download: the 11:00, 11:30 and 14:00 events are still to come.
        Host.idleUntil { enqueued(app, "activityNotification").size == 3 }
        val reminders = enqueued(app, "activityNotification").sortedBy { dueAt(app, it) }
        assertEquals(listOf("10:50", "11:20", "13:50"), reminders.map { dueAt(app, it) })
        val firstDaily = daily(app)
        assertEquals("08:00", dueAt(app, firstDaily))
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))

        runDue(app, reminders[0])
        Host.idleUntil { manager.getNotification(124) != null }
        assertEquals("Event Reminder: 11:00-12:00: Data Structures Tutorial in Mathematics Building - Seminar Room 1",
            text(manager, 124))

        // The summary books its next run.
        runDue(app, firstDaily)
        // Until WorkManager has taken the worker's new request, no daily summary is enqueued.
        Host.idleUntil { manager.getNotification(123) != null && runCatching { daily(app).id != firstDaily.id }.getOrDefault(false) }
        assertEquals("Daily Reminder: You have 3 Back to Back events and 2 clashing events", text(manager, 123))
    }

    @Test
    fun reminderTimesAndTextsFollowTheSettings() {
        val app = Host.start()
        startWorkManager(app)
        signIn(app)
        localTimeIs(10, 30)
        val download = thread { TimetablesWebService(app).updateTimetableDirect() }
        Host.idleUntil { !download.isAlive }
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        val midnight = Intent(app, MidnightAlarmReciever::class.java)

        // 45 minutes before: 10:15 for 11:00 has passed, 10:45 for 11:30 and 13:15 for 14:00 remain.
        prefs.edit().putString("preAlarmTimeMins", "45").putInt("notificationTime", 10 * 60 + 40)
            .putBoolean("clashNotifications", false).commit()
        app.sendBroadcast(midnight)
        Host.idleUntil { enqueued(app, "activityNotification").size == 2 }
        val reminders = enqueued(app, "activityNotification").sortedBy { dueAt(app, it) }
        assertEquals(listOf("10:45", "13:15"), reminders.map { dueAt(app, it) })
        assertEquals("10:40", dueAt(app, daily(app)))
        runDue(app, reminders[0])
        runDue(app, daily(app))
        Host.idleUntil { manager.getNotification(124) != null && manager.getNotification(123) != null }
        assertEquals("Event Reminder: 11:30-12:30: Calculus Seminar in Mathematics Building - Room 2", text(manager, 124))
        assertEquals("Daily Reminder: You have 3 Back to Back events", text(manager, 123))

        // Clashes only; no event reminders at all.
        prefs.edit().putBoolean("clashNotifications", true).putBoolean("b2bNotifications", false)
            .putBoolean("activityNotifications", false).commit()
        app.getSystemService(NotificationManager::class.java).cancelAll()
        app.sendBroadcast(midnight)
        Host.idleUntil { enqueued(app, "activityNotification").isEmpty() }
        runDue(app, daily(app))
        Host.idleUntil { manager.getNotification(123) != null }
        assertEquals("Daily Reminder: You have 2 clashing events", text(manager, 123))
    }
}
