/*
 * Mirrors the user's timetable into a device calendar that belongs to the app's own account,
 * adding and removing events so the calendar matches the local timetable database. onPerformSync
 * finds or creates the calendar, caching its row id in default shared preferences, and refreshes
 * the timetable through the web service before reading the database. It then reduces the timetable
 * items and the calendar's existing events to the same PseudoTTItem shape, sorts both by id and
 * runs DiffUtil over them. Events with no match in the feed are deleted before new items are
 * inserted. Items whose id exists on both sides keep a mapped position, so they are neither
 * removed nor re-added.
 */
package uk.ac.mitedor.timetables2.syncadapter

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.content.SyncResult
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.CalendarContract
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DiffUtil

import java.util.Calendar.HOUR_OF_DAY
import java.util.Calendar.MINUTE
import java.util.Calendar.getInstance

import kotlinx.coroutines.runBlocking

import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.model.TimetableDatabase
import uk.ac.mitedor.timetables2.model.TimetableItem
import uk.ac.mitedor.timetables2.retrofit.TimetablesWebService
import uk.ac.mitedor.timetables2.util.setStartOfDay

/**
 * The resolver parameter defaults to the context's resolver, so one can be passed in; every query,
 * insert and delete in the instance except the calendar-existence check goes through it.
 */
class TimetableCalendarSyncAdapter @JvmOverloads constructor (
        context: Context,
        autoInitialize: Boolean,
        allowParallelSyncs: Boolean = false,
        val resolver: ContentResolver = context.contentResolver) :
        AbstractThreadedSyncAdapter(context, autoInitialize, allowParallelSyncs) {

    /**
     * Column order here must match the PROJECTION_* indices below, which checkExistingCalendar
     * reads by position.
     */
    private val EVENT_PROJECTION: Array<String> = arrayOf(
            CalendarContract.Calendars.NAME,
            CalendarContract.Calendars.ACCOUNT_NAME,
            CalendarContract.Calendars.ACCOUNT_TYPE,
            CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
            CalendarContract.Calendars._ID
    )

    // Indices for the projection array above.
    private val PROJECTION_NAME_INDEX = 0
    private val PROJECTION_ACCOUNT_NAME_INDEX = 1
    private val PROJECTION_ACCOUNT_TYPE_INDEX = 2
    private val PROJECTION_DISPLAY_NAME_INDEX = 3
    private val PROJECTION_ID = 4



    /**
     * Runs the whole sync only when both calendar permissions are granted; the account, extras,
     * provider and syncResult arguments are not read on that path.
     */
    override fun onPerformSync(account: Account?, extras: Bundle?, authority: String?, provider: ContentProviderClient?, syncResult: SyncResult?) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            Log.d("SYNC", "Asked to sync!")

            val accManager: AccountManager = AccountManager.get(context)
            // Only the first account of type "uk.ac.mitedor" is synced; with no such account the
            // method does nothing.
            val accs = accManager.getAccountsByType("uk.ac.mitedor")
            if (accs.isNotEmpty()) {
                val tgtAcc = accManager.getAccountsByType("uk.ac.mitedor").first()
                Log.d("SYNC", "Got account, checking for existing calendar.")
                val prefs = PreferenceManager.getDefaultSharedPreferences(context)
                // -1 marks "no calendar yet", and createCalendar also returns -1 when its insert
                // yields no id.
                var calId = prefs.getInt("calendarId", -1)
                Log.d("SYNC", "Calendar id is $calId")
                if (calId == -1) {
                    calId = createCalendar(tgtAcc)
                    // The result is stored even when it is -1, so a failed creation leaves the
                    // marker in place and the next sync tries to create the calendar again.
                    prefs.edit {
                        this.putInt("calendarId", calId)
                    }
                    if (calId == -1) {
                        return
                    }
                }

                val db = TimetableDatabase.getDatabase(context)
                val dao = db.TimetableItemDao()
                val webService = TimetablesWebService(context)
                // The web refresh is called before getAllDirect, so the diff is taken against
                // whatever the database holds after that call.
                webService.updateTimetableDirect()
                val allDirect = dao.getAllDirect()
                // One Calendar instance is reused for every item; assigning timeInMillis replaces
                // the date, and only hour and minute are then overwritten.
                val time = getInstance()
                time.setStartOfDay()
                val transformedFeed = allDirect.map {
                    val id = it.uniqueId
                    val loc = it.locations.joinToString(",\n") { entry -> entry.locationDesc }
                    val title = if (it.activityDescription.isEmpty()) it.activityName else it.activityDescription
                    time.timeInMillis = it.date.time
                    // startTime must hold at least one colon; "09:30" gives hour 9 and minute 30,
                    // while a value with no colon makes the destructuring throw.
                    val (startHr, startMin) = it.startTime.split(":")
                    time[HOUR_OF_DAY] = startHr.toInt()
                    time[MINUTE] = startMin.toInt()
                    val startTime = time.timeInMillis
                    // entryId is -1 because feed items have no calendar row yet; findChanges
                    // ignores that field.
                    PseudoTTItem(id, -1, loc, title, startTime)
                }.sortedBy { it.id }

                // Both lists are sorted by the same key so that DiffUtil sees matching items in
                // the same relative order on each side.
                val eventsFeed = getExisting(calId.toString())
                        .sortedBy { it.id }
                Log.d("SYNC", "existing entries: ${eventsFeed.size}, feed entries ${transformedFeed.size}")

                runBlocking {
                    val diff = findChanges(eventsFeed, transformedFeed)
                    // A feed position with no old counterpart is an item missing from the
                    // calendar.
                    val itemsToAdd = transformedFeed
                            .filterIndexed { idx, _ ->
                                diff.convertNewPositionToOld(idx) == DiffUtil.DiffResult.NO_POSITION
                            }
                    // Added items are looked up again among the full TimetableItems, because
                    // inserting needs the end time, locations and other fields that PseudoTTItem
                    // drops.
                    val itemsToAddLookup = itemsToAdd.associateBy { it.id }
                    val selectToAdd = allDirect.filter { itemsToAddLookup.containsKey(it.uniqueId) }
                    // An existing event with no new counterpart is no longer in the feed.
                    val itemsToRemove = eventsFeed
                            .filterIndexed { idx, _ ->
                                diff.convertOldPositionToNew(idx) == DiffUtil.DiffResult.NO_POSITION
                            }
                    Log.d("SYNC", "Items to add ${selectToAdd.size}, to remove: ${itemsToRemove.size}")

                    // Removal runs before insertion, both against the same account and calendar
                    // id.
                    removeExisting(tgtAcc, itemsToRemove)
                    pushToCalendar(tgtAcc, selectToAdd, calId)

              }

            }
        } else {
            // Without both permissions the adapter only marks the account as syncable and as
            // syncing automatically for this authority.
            ContentResolver.setIsSyncable(account, "uk.ac.mitedor.datasync.provider", 1)
            ContentResolver.setSyncAutomatically(account, "uk.ac.mitedor.datasync.provider", true)
        }
    }

    /**
     * Inserts through a sync-adapter URI, since the calendar provider accepts calendar creation
     * only from a sync adapter for the named account.
     */
    private fun createCalendar(acc: Account): Int {
        val calUri = asSyncAdapter(CalendarContract.Calendars.CONTENT_URI, acc.name, acc.type)
        val values = ContentValues().apply {
            put(CalendarContract.Calendars.NAME, "Timetable Events")
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Timetables Events")
            put(CalendarContract.Calendars.ACCOUNT_TYPE, acc.type)
            put(CalendarContract.Calendars.ACCOUNT_NAME, acc.name)
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
            put(CalendarContract.Events.ALLOWED_REMINDERS, "0,4")
            put(CalendarContract.Calendars.CALENDAR_COLOR,
                    ContextCompat.getColor(context, R.color.uni_blue))
        }

        val calendarUri = resolver.insert(calUri, values)
        Log.d("SYNC", "Calendar id is " + calendarUri?.lastPathSegment)

        // The new calendar's row id is the last path segment of the returned URI, e.g.
        // ".../calendars/12" gives 12; a null URI gives -1.
        return calendarUri?.lastPathSegment?.toInt() ?: -1
    }

    /**
     * Items are the same when their timetable ids match; contents are compared on location, title
     * and start time only.
     */
    private fun findChanges(old: List<PseudoTTItem>,
                            list: List<PseudoTTItem>): DiffUtil.DiffResult {
        return DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                return old[oldItemPosition].id == (list[newItemPosition].id)
            }

            override fun getOldListSize(): Int {
                return old.size
            }

            override fun getNewListSize(): Int {
                return list.size
            }

            override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
                // Destructuring follows constructor order: id, entryId, location, title, start.
                val (_, _, location1, title1, start1) = old[oldItemPosition]
                val (_, _, location2, title2, start2) = list[newItemPosition]

                return ((location1 == (location2)) && start1 == start2 &&
                        (title1 == (title2)))
            }

        })
    }

    /**
     * Reads every event in the given calendar as a PseudoTTItem, using SYNC_DATA10 as the
     * timetable id and the event's _ID as entryId. Returns an empty list without read permission
     * or when the query yields no cursor.
     */
    private fun getExisting(calId: String): List<PseudoTTItem> {
        val returnItems = mutableListOf<PseudoTTItem>()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            val projection = arrayOf(
                    CalendarContract.Events._ID,
                    CalendarContract.Events.SYNC_DATA10,
                    CalendarContract.Events.EVENT_LOCATION,
                    CalendarContract.Events.TITLE,
                    CalendarContract.Events.DTSTART,
                    CalendarContract.Events.SYNC_DATA1,
                    CalendarContract.Events.DESCRIPTION
            )
            val selection = "(${CalendarContract.Events.CALENDAR_ID} = ?)"
            val selectionArgs = arrayOf(calId)
            // getString and getLong indices below follow the projection order above, so 1 is
            // SYNC_DATA10 and 0 is _ID.
            resolver.query(CalendarContract.Events.CONTENT_URI, projection, selection, selectionArgs, null)
                    ?.apply {
                        Log.d("SYNC", "Current number of matching entries: $count")
                        while (moveToNext()) {
                            Log.d("SYNC", "Test values ${getString(1)} ${getString(5)} ${getString(6)}")
                            // Rows with any null column, including SYNC_DATA1 or DESCRIPTION, are
                            // skipped; such events are never returned and so are never deleted by
                            // removeExisting.
                            if (noNull(this)) {
                                returnItems.add(PseudoTTItem(getString(1),
                                        getLong(0), getString(2),
                                        getString(3),
                                        getLong(4)))
                            }
                        }
                        close()
                    }

            return returnItems

        }
        return returnItems
    }

    /**
     * True only when no column of the current row is null; a cursor with zero columns counts as
     * true.
     */
    private fun noNull(cur: Cursor): Boolean {
        for (i in 0 until cur.columnCount) {
            if (cur.isNull(i))
                return false
        }
        return true
    }

    /**
     * Inserts one calendar event per item, deriving start and end from the item's date and its
     * "HH:mm" times. Items are only inserted when write permission is held; otherwise the values
     * are built and discarded.
     */
    private fun pushToCalendar(acc: Account,
                               items: List<TimetableItem>, calId: Int) {
        val start = getInstance()
        val end = getInstance()
        start.setStartOfDay()
        end.setStartOfDay()

        for (item in items ) {
            val values = ContentValues()
            start.timeInMillis = item.date.time
            val (startHr, startMin) = item.startTime.split(":")
            start[HOUR_OF_DAY] = startHr.toInt()
            start[MINUTE] = startMin.toInt()
            val startTime = start.timeInMillis
            // The end time uses the same date as the start, so an item running 09:00–11:00 ends
            // two hours after it starts on that day.
            end.timeInMillis = item.date.time
            val (endHr, endMin) = item.endTime.split(":")
            end[HOUR_OF_DAY] = endHr.toInt()
            end[MINUTE] = endMin.toInt()
            val endTime = end.timeInMillis
            values.apply {
                put(CalendarContract.Events.DTSTART, startTime)
                put(CalendarContract.Events.DTEND, endTime)
                put(CalendarContract.Events.TITLE,
                        if (item.activityDescription.isEmpty())
                            item.activityName else item.activityDescription)
                put(CalendarContract.Events.SYNC_DATA1, item.uniqueId)
                // The unique id goes into both sync columns: getExisting keys events by
                // SYNC_DATA10 and drops rows whose SYNC_DATA1 is null.
                put(CalendarContract.Events.SYNC_DATA10, item.uniqueId)

                // For "09:00", "11:00" and two locations this gives "09:00 - 11:00", then
                // "Locations:", then the locations one per line; with one location it reads
                // "Location:".
                put(CalendarContract.Events.DESCRIPTION,
                        "${item.startTime} - ${item.endTime}\n" +
                                "Location${if (item.locations.size > 1) "s" else ""}:\n" +
                        item.locations.joinToString(",\n") { it.locationDesc }
                )
                put(CalendarContract.Events.EVENT_LOCATION, item.locations.
                        joinToString(",\n") { it.locationDesc })
                // ALL_DAY is written only for all-day items; other events leave the column to the
                // provider's default.
                if (item.allDayActivity) {
                    put(CalendarContract.Events.ALL_DAY, 1)
                }
                put(CalendarContract.Events.EVENT_TIMEZONE, "Europe/London")

                put(CalendarContract.Events.CALENDAR_ID, calId)
            }.also {
                // Events shorter than four hours get a different colour from longer ones
                val colour = if (item.eventDurationMins.toInt() < 240) 0x1D2B7D else 0xB1C1F1
                it.put(CalendarContract.Events.EVENT_COLOR, colour)
            }


            Log.d("SYNC", "Values: $values")
            val uri = CalendarContract.Events.CONTENT_URI
            val calUri = asSyncAdapter(uri, acc.name, acc.type)
            Log.d("SYNC", "URI: $calUri")

            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                Log.d("SYNC", "event insert result ${resolver.insert(calUri, values)}")
            }
        }
    }

    /**
     * Deletes each event by its calendar row id, one provider call per item; nothing happens
     * without write permission.
     */
    private fun removeExisting(acc: Account, item: List<PseudoTTItem>) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            // As the sync adapter, so the provider removes the rows instead of only marking them deleted.
            val calUri = asSyncAdapter(CalendarContract.Events.CONTENT_URI, acc.name, acc.type)
            for (it in item) {
                val rowId = it.entryId.toString()
                val selection = "(${CalendarContract.Events._ID} = ?) "
                val selectionArgs = arrayOf(rowId)
                // The result is the number of rows deleted, 0 when the row no longer exists.
                val result = resolver.delete(calUri, selection, selectionArgs)
                Log.d("SYNC", "Deleted $result items $it")
            }
        }
    }


    /**
     * Scans every calendar visible on the device and returns the last one whose NAME is "Timetable
     * Events", or null when none matches or read permission is missing. A null cursor from the
     * query throws at the non-null assertion.
     */
    private fun checkExistingCalendar(acc: Account, resolver: ContentResolver): CalendarInfo? {
        val uri = CalendarContract.Calendars.CONTENT_URI
        var ret: CalendarInfo? = null
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            resolver.query(uri, EVENT_PROJECTION, null, null, null)!!.apply {
                while (moveToNext()) {
                    val cId: String = getString(PROJECTION_NAME_INDEX)
                    val displayname = getString(PROJECTION_DISPLAY_NAME_INDEX)
                    val accName = getString(PROJECTION_ACCOUNT_NAME_INDEX)
                    val accType = getString(PROJECTION_ACCOUNT_TYPE_INDEX)
                    val currId = getLong(PROJECTION_ID)
                    Log.d("SYNC", "Calendar lookup $cId $displayname $accName $accType")
                    if (cId == "Timetable Events") {
                        ret = CalendarInfo(currId, accName, accType, displayname)
                    }

                }
                close()

            }
        }

        return ret
    }

    /**
     * id is the calendar's row id; the other fields come straight from the calendar row.
     */
    data class CalendarInfo(var id: Long, val accName: String, val accType: String,
                            val displayName: String)

    companion object {
        /**
         * Lists every calendar the provider returns, in the provider's order, or an empty list
         * without read permission; a null cursor throws.
         */
        fun getCalendars(context: Context, resolver: ContentResolver = context.contentResolver): List<CalendarInfo> {
            val returnItems = mutableListOf<CalendarInfo>()
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
                val projection = arrayOf(
                        CalendarContract.Calendars._ID,
                        CalendarContract.Calendars.ACCOUNT_NAME,
                        CalendarContract.Calendars.ACCOUNT_TYPE,
                        CalendarContract.Calendars.CALENDAR_DISPLAY_NAME
                )
                val selection = null
                val selectionArgs = null
                resolver.query(CalendarContract.Calendars.CONTENT_URI, projection, selection, selectionArgs, null)!!
                        .apply {
                            while (moveToNext()) {
                                with(this) {
                                    Log.d("SYNC", "Cal ${getLong(0)} reminders? ${getInt(3)}")
                                    returnItems.add(CalendarInfo(getLong(0), getString(1),
                                            getString(2), getString(3)))
                                }
                            }
                            close()

                        }

                return returnItems
            }
            return returnItems
        }
    }

    /**
     * Common shape for both diff sides: id is the timetable item's unique id, entryId the calendar
     * row id, or -1 for feed items, and start is epoch milliseconds.
     */
    internal data class PseudoTTItem(val id: String,
                                     val entryId: Long,
                                     val location: String,
                                     val title: String,
                                    val start: Long

    )

    /**
     * Marks a provider URI as coming from a sync adapter for the given account; the calendar
     * provider reads the account name and type from these parameters when that flag is set.
     */
    fun asSyncAdapter(uri: Uri, account: String, accountType: String): Uri {
        return uri.buildUpon()
            .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account)
            .appendQueryParameter(
                CalendarContract.Calendars.ACCOUNT_TYPE, accountType)
            .build()

    }
}
