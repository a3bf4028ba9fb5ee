// Stand-in for androidx.slice.SliceProvider (slice-core), which the registry does not serve.
// Own code written from its callers in src/main/java (TodaySliceProvider); only the members it
// overrides, plus the ContentProvider methods every provider must have, answered trivially.
package androidx.slice

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri

/**
 * A content provider that builds [Slice]s. Subclasses set themselves up in
 * [onCreateSliceProvider] and build the slice for a URI in [onBindSlice].
 */
abstract class SliceProvider : ContentProvider() {

    /**
     * Called when the provider is created; returns true when it is ready.
     */
    abstract fun onCreateSliceProvider(): Boolean

    /**
     * Builds the slice for [sliceUri], or null when there is none.
     */
    abstract fun onBindSlice(sliceUri: Uri): Slice?

    /**
     * Maps an intent to the URI of the slice that shows it.
     */
    abstract fun onMapIntentToUri(intent: Intent?): Uri

    /**
     * Called when a host starts listening to [sliceUri].
     */
    open fun onSlicePinned(sliceUri: Uri?) {
    }

    /**
     * Called when the last host stops listening to [sliceUri].
     */
    open fun onSliceUnpinned(sliceUri: Uri?) {
    }

    final override fun onCreate(): Boolean = onCreateSliceProvider()

    override fun query(
        uri: Uri,
        projection: Array<String>?,
        selection: String?,
        selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor? = null

    override fun getType(uri: Uri): String = "vnd.android.slice"

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int = 0

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<String>?
    ): Int = 0
}
