package uk.ac.mitedor.timetables2.model

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.net.Uri

class TimetableContentProvider: ContentProvider() {
    companion object {
        private val TableUri = Uri.parse("content://timetable_data/items")
        val tableUri: Uri
            get() = TableUri
    }

    private lateinit var db: TimetableDatabase

    override fun onCreate(): Boolean {
        db = TimetableDatabase.getDatabase(context!!)
        return this::db.isInitialized
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        if (uri != TableUri) {
            return null
        }
        // Replace each "?" token in the selection with its escaped argument; a selection is a WHERE
        // clause without the keyword, so the keyword goes in front
        val query = if (selection != null) {
            var i = 0
            selection.split(" ").map {
                if (it == "?") {
                    i++
                    DatabaseUtils.sqlEscapeString(selectionArgs?.get(i - 1) ?: "")
                }
                else it
            }.joinToString(" ", "WHERE ")
        }
        else null
        return db.openHelper.readableDatabase.query("SELECT * FROM TimetableItem ${query ?: ""} ${sortOrder ?: ""}")
    }

    override fun insert(uri: Uri, values: ContentValues?) = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = -1

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = -1

    override fun getType(uri: Uri) = "TimetableItem"

}
