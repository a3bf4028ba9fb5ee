/*
 * Feeds a home screen widget list with today's timetable entries from the local database.
 * Construction and every onDataSetChanged call reload all items synchronously and filter them to
 * today, keeping both lists in companion fields. The widget host then calls getCount for the size
 * and getViewAt for each row. getViewAt builds a RemoteViews row from the item at that position
 * and attaches a fill-in intent carrying the item.
 */
package uk.ac.mitedor.timetables2.service

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.model.TimetableDatabase
import uk.ac.mitedor.timetables2.model.TimetableItem
import uk.ac.mitedor.timetables2.util.sameDayAs

class ListProvider(val context: Context, intent: Intent) :
    RemoteViewsService.RemoteViewsFactory {
    private val db = TimetableDatabase.getDatabase(context)

    init {
        intent.getIntExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID
        )
        populateListItem()
    }
    /**
     * Blocks the calling thread until the database read finishes, so items is already filled when
     * getCount or getViewAt run next.
     */
    private fun populateListItem() {
        // Load all items from the database on the IO dispatcher.
        runBlocking(Dispatchers.IO) {
            allItems = db.TimetableItemDao().getAllDirect()
        }
        // Get today only
        val today = Calendar.getInstance()
        Log.d("WIDGET", "Got ${allItems.size} items from database. Looking for today...")
        // Keeps only items whose date sameDayAs matches to the current day; an empty database or a
        // day with no events leaves an empty list and a count of zero.
        items = allItems.filter { today.sameDayAs(it.date) }
        Log.d("WIDGET", "Got ${items.size} items for today.")
    }

    override fun onCreate() {}
    override fun onDestroy() {}

    override fun onDataSetChanged() {
        populateListItem()
    }

    override fun getCount(): Int {
        return items.size
    }

    fun getItemAt(position: Int): TimetableItem {return items[position]}

    override fun getViewAt(position: Int): RemoteViews? {
        val item = items[position]
        Log.d("WIDGET", "Our item is $item")

        // Show the icons matching the delivery type of the event
        val rv = RemoteViews(context.packageName, R.layout.widget_event_item)
        rv.setViewVisibility(R.id.eventOnCampus, View.GONE)
        rv.setViewVisibility(R.id.eventOnline, View.GONE)
        // Both icons were hidden above, so 1 shows the online icon, 2 the on-campus icon, 3 shows
        // both, and any other value shows neither.
        when (item.deliveryType) {
            1 -> {rv.setViewVisibility(R.id.eventOnline, View.VISIBLE)}
            2 -> {rv.setViewVisibility(R.id.eventOnCampus, View.VISIBLE)}
            3 -> {rv.setViewVisibility(R.id.eventOnline, View.VISIBLE)
                rv.setViewVisibility(R.id.eventOnCampus, View.VISIBLE)}
        }

        // Set up text
        rv.setTextViewText(R.id.eventStart, item.startTime)
        rv.setTextViewText(R.id.eventEnd, item.endTime)
        rv.setTextViewText(
            R.id.eventTitle,
            if (item.activityDescription.isEmpty()) item.activityName else item.activityDescription
        )
        // Only the first location is shown; with no locations the view is set to GONE, so it takes
        // no space in the row.
        if (item.locations.isNotEmpty()) {
            rv.setViewVisibility(R.id.eventLocation, View.VISIBLE)
            rv.setTextViewText(
                R.id.eventLocation,
                item.locations.first().locationDesc
            )
        } else {
            rv.setViewVisibility(R.id.eventLocation, View.GONE)
        }

        val extras = Intent()
        // This intent is merged into the widget's click template.
        extras.putExtra("item", item)
        rv.setOnClickFillInIntent(R.id.eventRoot, extras)

        return rv
    }

    override fun getLoadingView(): RemoteViews? {
        return null
    }

    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * Ids are just positions and hasStableIds reports false, so the host cannot assume an id keeps
     * pointing at the same event after a reload.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Companion fields are static, so every ListProvider in the process reads and overwrites these
     * same two lists.
     */
    companion object {
        private var items: List<TimetableItem> = ArrayList()
        private var allItems: List<TimetableItem> = ArrayList()
    }
}
