package uk.ac.mitedor.timetables2.model

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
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
        // A selection is a WHERE clause and a sort order an ORDER BY clause without the keyword, so
        // the keywords go in front; each "?" in the selection is bound to its argument
        val query = if (selection != null) "WHERE $selection" else null
        val order = if (sortOrder != null) "ORDER BY $sortOrder" else null
        return db.openHelper.readableDatabase.query("SELECT * FROM TimetableItem ${query ?: ""} ${order ?: ""}", selectionArgs ?: arrayOf())
    }

    override fun insert(uri: Uri, values: ContentValues?) = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = -1

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = -1

    override fun getType(uri: Uri) = "vnd.android.cursor.dir/vnd.timetable_data.items"

}
