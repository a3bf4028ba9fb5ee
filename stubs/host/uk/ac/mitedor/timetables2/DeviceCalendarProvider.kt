// Part of the Android host stand-in (Robolectric is the host here): a stand-in for the device's calendar
// provider (authority com.android.calendar, android.provider.CalendarContract), which Robolectric does not
// have. It keeps the Calendars and Events tables in an in-memory SQLite database, with only the columns and
// calls the app's calendar sync makes (query, insert, delete; as on a device, an app's delete of an event
// only marks it deleted, and a delete with the sync-adapter flag removes it). A test registers it with
// Robolectric.setupContentProvider(DeviceCalendarProvider::class.java, CalendarContract.AUTHORITY).
package uk.ac.mitedor.timetables2

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.CalendarContract

class DeviceCalendarProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, calendar_displayName TEXT, " +
                "account_name TEXT, account_type TEXT, sync_events INTEGER, allowedReminders TEXT, calendar_color INTEGER)")
        db.execSQL("CREATE TABLE Events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT, " +
                "dtstart INTEGER, dtend INTEGER, allDay INTEGER, eventTimezone TEXT, eventLocation TEXT, description TEXT, " +
                "eventColor INTEGER, sync_data1 TEXT, sync_data10 TEXT, deleted INTEGER NOT NULL DEFAULT 0)")
        return true
    }

    /** The table a content://com.android.calendar/calendars or /events URI names. */
    private fun table(uri: Uri) = when (uri.pathSegments.firstOrNull()) {
        "calendars" -> "Calendars"
        "events" -> "Events"
        else -> throw IllegalArgumentException("Unknown URI $uri")
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?,
                       sortOrder: String?): Cursor =
        db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val id = db.insertOrThrow(table(uri), null, values)
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        if (table(uri) == "Events" && uri.getQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER) != "true")
            db.update("Events", ContentValues().apply { put("deleted", 1) }, selection, selectionArgs)
        else db.delete(table(uri), selection, selectionArgs)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    override fun getType(uri: Uri): String? = null
}
