/*
 * Gives the sync framework a content provider to attach to, without storing anything. Each
 * operation logs its name under the "SYNC" tag and returns a fixed value whatever URI or arguments
 * it receives.
 */
package uk.ac.mitedor.timetables2.syncadapter

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.util.Log

/**
 * A content provider is required to sync data as it uses the shared source URIs
 */
class FeedProvider: ContentProvider() {
    /**
     * The values are not read; the same fixed items URI is returned for every call.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        Log.d("SYNC", "FeedProvider insert")
        return Uri.parse("content://uk.ac.mitedor.timetables.items")
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        Log.d("SYNC", "FeedProvider query")
        // A null cursor means there are no rows for any query.
        return null
    }

    override fun onCreate(): Boolean {
        Log.d("SYNC", "FeedProvider create")
        // Returning false reports to the platform that the provider did not load.
        return false
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        Log.d("SYNC", "FeedProvider update")
        // Returns -1 rather than a count of affected rows, and nothing is changed.
        return -1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        Log.d("SYNC", "FeedProvider delete")
        // Like update, reports -1 and removes nothing.
        return -1
    }

    override fun getType(uri: Uri): String? {
        Log.d("SYNC", "FeedProvider getType")
        // No MIME type is given for any URI.
        return null
    }
}
