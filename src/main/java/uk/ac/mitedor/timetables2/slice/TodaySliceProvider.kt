/*
 * Serves app slices from this process. onMapIntentToUri turns an intent into a content URI with
 * the package's ".slice" authority, and onBindSlice turns such a URI into content: a single
 * placeholder row for the root path, one row per timetable item dated today for "/today", and
 * nothing for any other path. Every row shares the same action, built by createActivityAction,
 * which opens MainActivity. Binding reads the database synchronously on the calling thread.
 */
package uk.ac.mitedor.timetables2.slice

import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.core.graphics.drawable.IconCompat
import androidx.slice.Slice
import androidx.slice.SliceProvider
import androidx.slice.builders.ListBuilder
import androidx.slice.builders.SliceAction
import kotlinx.coroutines.runBlocking
import uk.ac.mitedor.timetables2.MainActivity
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.model.TimetableDatabase
import uk.ac.mitedor.timetables2.util.setStartOfDay
import java.util.Calendar

/**
 * Shows today's classes
 */
class TodaySliceProvider : SliceProvider() {

    /**
     * Returning true reports that the provider started; no state is set up here.
     */
    override fun onCreateSliceProvider(): Boolean {
        Log.d("SLICE", "Created")
        return true
    }

    override fun onSlicePinned(sliceUri: Uri?) {
    }

    override fun onSliceUnpinned(sliceUri: Uri?) {
    }

    /**
     * A null intent yields a URI carrying only the content scheme, with no authority or path.
     */
    override fun onMapIntentToUri(intent: Intent?): Uri {
        Log.d("SLICE", "onMap ${intent?.data}")
        val uriBuilder = Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
        if (intent == null) {
            return uriBuilder.build()
        }
        // Get the URI from the intent.
        var sliceUri = intent.data
        if(sliceUri != null) {
            val sliceUriString = sliceUri.path
            if(sliceUriString != null) {
                sliceUriString.replace("/today", "")
                // The path of the intent's data is copied onto the URI as it stands.
                uriBuilder.path(sliceUriString)
            }
        }
        // The authority should match your manifest. Usually this is your package name.
        context?.let {
            val authority = "${it.packageName}.slice"
            uriBuilder.authority(authority)
        }

        return uriBuilder.build()
    }

    override fun onBindSlice(sliceUri: Uri): Slice? {
        Log.d("SLICE", "onBind $sliceUri")
        return context?.let {
            // If no action can be built, the whole slice is dropped rather than showing rows that
            // cannot be tapped.
            val action = createActivityAction() ?: return null
            if(sliceUri.path == "/") {
                val title = "URI found."
                // INFINITY as the time-to-live marks the content as never going stale.
                ListBuilder(it, sliceUri, ListBuilder.INFINITY)
                    .addRow(
                        ListBuilder.RowBuilder()
                            .setTitle(title)
                            .setPrimaryAction(action)
                    )
                    .build()
            } else if(sliceUri.path == "/today") {
                // runBlocking holds the binding thread until the suspend DAO query returns, so the
                // list is complete before any row is built.
                val currentItems = runBlocking {
                    val today = Calendar.getInstance()
                    // The query is given today's date at midnight local time, not the current
                    // instant.
                    today.setStartOfDay()
                    TimetableDatabase.getDatabase(it).TimetableItemDao().getItemsForDateSuspend(today.time)
                }
                val sliceBuilder = ListBuilder(it, sliceUri, ListBuilder.INFINITY)
                // When there are no items for today, the slice is built with no rows.
                currentItems.forEach { item ->
                    sliceBuilder.addRow(
                        ListBuilder.RowBuilder()
                            .setTitle(item.activityDescription)
                            .setPrimaryAction(action)
                    )
                }

                sliceBuilder.build()
            } else {
                null
            }
        }
    }

    /**
     * Returns null when there is no context. Otherwise it wraps an activity launch with request
     * code 0, showing the launcher foreground icon as an image under the title "Open App".
     */
    private fun createActivityAction(): SliceAction? {
        return context?.let {
            SliceAction.create(
                PendingIntent.getActivity(
                    it,
                    0,
                    Intent(it, MainActivity::class.java),
                    0
                ),
                IconCompat.createWithResource(
                    it,
                    R.drawable.ic_launcher_foreground
                ),
                ListBuilder.ICON_IMAGE,
                "Open App"
            )
        }
    }
}
