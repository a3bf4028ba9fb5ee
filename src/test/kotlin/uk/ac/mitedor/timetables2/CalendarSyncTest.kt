/*
 * Checks that the sync adapter writes the app's timetable into a device calendar, served here by
 * DeviceCalendarProvider registered under the calendar authority. sync() binds
 * TimetableSyncService as the platform's SyncManager would and repeats startSync until the result
 * stops reporting a sync already in progress. events() reads one calendar's rows back as
 * pipe-joined strings, and storedIds() reads the item ids from TimetableDatabase. One test picks a
 * user calendar through the menu and checks one event's fields. The other covers the permission
 * gate, creation of the app's own calendar, and how a later sync adds, removes and keeps events.
 */
package uk.ac.mitedor.timetables2

import android.Manifest
import android.accounts.Account
import android.app.Application
import android.content.ContentValues
import android.content.ISyncAdapter
import android.content.ISyncContext
import android.content.Intent
import android.content.SyncResult
import android.os.Bundle
import android.os.Process
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.view.View
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowDialog
import uk.ac.mitedor.timetables2.model.TimetableDatabase
import uk.ac.mitedor.timetables2.syncadapter.TimetableSyncService

/** J13: the sync adapter mirrors the stored timetable into a device calendar (the stand-in calendar provider). */
@RunWith(RobolectricTestRunner::class)
class CalendarSyncTest {
    /**
     * Passed as the sync authority on every startSync call.
     */
    private val authority = "uk.ac.mitedor.datasync.provider"

    /**
     * Runs one sync as Android's SyncManager does: binds the sync service and starts a sync on its adapter,
     * and starts it again while the adapter answers that the previous sync is still in progress.
     */
    private fun sync(app: Application, account: Account) {
        // "android.content.SyncAdapter" is the action a sync service declares in its intent
        // filter. The single() below fails if none, or several, answer it in this package.
        val intent = Intent("android.content.SyncAdapter").setPackage(app.packageName)
        assertEquals(TimetableSyncService::class.java.name,
            app.packageManager.queryIntentServices(intent, 0).single().serviceInfo.name)
        val service = Robolectric.buildService(TimetableSyncService::class.java, intent).create().get()
        // Set before the calls so that the adapter sees the system uid as Binder's calling uid.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID) // the caller is the system's SyncManager
        // The loop repeats while onFinished reports syncAlreadyInProgress, so one sync() call only
        // returns after a run the adapter actually performed.
        do {
            // startSync can return before the sync ends, so a fresh latch each round waits for
            // onFinished. The 30-second await turns a sync that never finishes into a test
            // failure.
            val finished = CountDownLatch(1)
            var inProgress = false
            ISyncAdapter.Stub.asInterface(service.onBind(intent)).startSync(object : ISyncContext.Stub() {
                override fun sendHeartbeat() {}
                override fun onFinished(result: SyncResult) { inProgress = result.syncAlreadyInProgress; finished.countDown() }
            }, authority, account, Bundle())
            assertTrue(finished.await(30, TimeUnit.SECONDS))
        } while (inProgress)
    }

    /** The calendar's events as "sync_data10|title|location|minutes|colour|description", keyed by row id. */
    private fun events(app: Application, calendarId: Long): Map<Long, String> {
        val rows = mutableMapOf<Long, String>()
        app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events._ID, Events.SYNC_DATA10, Events.TITLE, Events.EVENT_LOCATION,
            Events.DTSTART, Events.DTEND, Events.EVENT_COLOR, Events.DESCRIPTION),
            "${Events.CALENDAR_ID} = ?", arrayOf(calendarId.toString()), null)!!.use {
            // Minutes are (DTEND − DTSTART) / 60000. For example, a 10:00 to 11:00 event spans
            // 3,600,000 ms, giving 60. The colour is the int in hex without padding, so 0x1d2b7d
            // reads "1d2b7d".
            while (it.moveToNext()) rows[it.getLong(0)] = "${it.getString(1)}|${it.getString(2)}|${it.getString(3)}|" +
                "${(it.getLong(5) - it.getLong(4)) / 60000}|${Integer.toHexString(it.getInt(6))}|${it.getString(7)}"
        }
        return rows
    }

    private fun storedIds(app: Application): Set<String> {
        var ids = emptySet<String>()
        // The query runs on a separate thread that is joined at once. It stays off the main
        // thread, yet the function still returns only after the ids are read.
        thread { ids = TimetableDatabase.getDatabase(app).TimetableItemDao().getAllDirect().map { it.uniqueId }.toSet() }.join()
        return ids
    }

    @Test
    fun chosenCalendarGetsTheTimetable() {
        val app = Host.start()
        val account = signIn(app)
        // "com.android.calendar" is CalendarContract.AUTHORITY, so the Calendars and Events URIs
        // below reach this provider.
        Robolectric.setupContentProvider(DeviceCalendarProvider::class.java, "com.android.calendar")
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // The last path segment of the inserted row's URI is its new id.
        val personal = app.contentResolver.insert(Calendars.CONTENT_URI, ContentValues().apply {
            put(Calendars.NAME, "personal"); put(Calendars.CALENDAR_DISPLAY_NAME, "Personal")
            put(Calendars.ACCOUNT_NAME, "j.student@mail.example"); put(Calendars.ACCOUNT_TYPE, "LOCAL")
        })!!.lastPathSegment!!.toLong()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the event list has items, so the timetable is stored before the sync menu is
        // used.
        Host.idleUntil { (activity.findViewById<RecyclerView>(R.id.eventListRecyclerView)?.adapter?.itemCount ?: 0) > 0 }
        activity.findViewById<View>(R.id.menuSync).performClick()
        val picker = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 0 is the first calendar in the picker, and the only one inserted here.
        picker.listView.performItemClick(null, 0, 0)
        assertEquals(personal.toInt(), PreferenceManager.getDefaultSharedPreferences(app).getInt("calendarId", -1))

        sync(app, account)
        val rows = events(app, personal).values
        // sync_data10 holds each item's uniqueId. The set of text before the first '|' must equal
        // the stored ids, so every item has exactly one kind of event and there is none extra.
        assertEquals(storedIds(app), rows.map { it.substringBefore('|') }.toSet())
        // Worked row: a one-hour tutorial gives 60 minutes and colour 1d2b7d. Its description is
        // the time range, then "Location:", then the room, one per line.
        assertEquals("Data Structures Tutorial|Mathematics Building - Seminar Room 1|60|1d2b7d|" +
            "11:00 - 12:00\nLocation:\nMathematics Building - Seminar Room 1",
            rows.single { it.startsWith("COMP103-TUT-02-") }.substringAfter('|'))
    }

    @Test
    fun syncAddsNewRemovesGoneKeepsUnchangedAndNeedsPermission() {
        val app = Host.start()
        val account = signIn(app)
        Robolectric.setupContentProvider(DeviceCalendarProvider::class.java, "com.android.calendar")
        // Removing calendarId leaves no chosen calendar. After the grant, the sync then creates
        // the app's own calendar and stores its id under this key, which is read back below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("calendarId").commit()

        // Without the calendar permissions nothing is written.
        sync(app, account)
        // With no calendar permission, the sync creates no calendar at all, so the provider stays
        // empty.
        app.contentResolver.query(Calendars.CONTENT_URI, null, null, null, null)!!.use { assertEquals(0, it.count) }

        // The first sync creates the app's own calendar and adds every item.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        sync(app, account)
        val calendar = PreferenceManager.getDefaultSharedPreferences(app).getInt("calendarId", -1).toLong()
        val first = events(app, calendar)
        assertEquals(storedIds(app), first.values.map { it.substringBefore('|') }.toSet())

        // One item missing from the calendar (new), one event no longer in the timetable (gone): the sync
        // removes that event from the provider, where a plain delete would only mark it deleted.
        val (missingRow, missing) = first.entries.first { it.value.startsWith("COMP101-LEC-07-") }
        // The sync-adapter flag, together with the account name and type, makes the provider drop
        // the row outright. The item is then truly missing for the next sync.
        app.contentResolver.delete(Events.CONTENT_URI.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(Calendars.ACCOUNT_NAME, account.name).appendQueryParameter(Calendars.ACCOUNT_TYPE, account.type).build(),
            "${Events._ID} = ?", arrayOf(missingRow.toString()))
        // "OLD-EVENT" matches no stored uniqueId, so the next sync has to remove it. It has no
        // DTEND.
        app.contentResolver.insert(Events.CONTENT_URI, ContentValues().apply {
            put(Events.CALENDAR_ID, calendar); put(Events.SYNC_DATA10, "OLD-EVENT"); put(Events.SYNC_DATA1, "OLD-EVENT")
            put(Events.TITLE, "Cancelled lecture"); put(Events.EVENT_LOCATION, "Nowhere"); put(Events.DTSTART, 0L)
            put(Events.DESCRIPTION, "gone")
        })
        sync(app, account)
        val second = events(app, calendar)
        // The set of strings is unchanged: the deleted item came back identical and "OLD-EVENT" is
        // gone.
        assertEquals(first.values.toSet(), second.values.toSet())
        // Exactly one row id is new, and it holds the same string as the deleted row.
        assertEquals(missing, second.entries.single { it.key !in first.keys }.value)
        // Every other original row keeps both its id and its contents, so unchanged events are
        // left in place rather than deleted and reinserted.
        assertEquals(first - missingRow, second.filterKeys { it in first.keys })
    }
}
