/*
 * Runs the home-screen widget the way a launcher does. The test signs in and downloads the
 * timetable, binds widget id 7 to WidgetProvider, broadcasts an update for it and waits for the
 * provider's RemoteViews. The list is served by a RemoteViewsService, so the test reads the
 * service intent from the list's remote adapter, binds WidgetService itself and feeds its factory
 * into a plain BaseAdapter. It then lays the list out and checks today's rows and where a tap
 * leads.
 */
package uk.ac.mitedor.timetables2

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import com.android.internal.widget.IRemoteViewsFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import uk.ac.mitedor.timetables2.model.TimetableItem
import uk.ac.mitedor.timetables2.retrofit.TimetablesWebService
import uk.ac.mitedor.timetables2.service.WidgetProvider
import uk.ac.mitedor.timetables2.service.WidgetService

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    /** The launcher binds a widget and broadcasts APPWIDGET_UPDATE; its list service gives today's rows; a tap opens the app. */
    @Test
    fun widgetListsTodayAndRowOpensApp() {
        val app = Host.start()
        signIn(app)
        // The download runs to completion first, so today's items exist before the widget asks for
        // its rows.
        runBlocking(Dispatchers.IO) { TimetablesWebService(app).updateTimetableDirect() }
        val awm = AppWidgetManager.getInstance(app)
        // Any id works as long as the same one is bound, broadcast and read back.
        shadowOf(awm).bindAppWidgetId(7, ComponentName(app, WidgetProvider::class.java))
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.packageName)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7)))
        Host.idleUntil { shadowOf(awm).getViewFor(7) != null }
        val list = shadowOf(awm).getViewFor(7).findViewById<ListView>(R.id.widgetList)
        // The intent the host binds the list's RemoteViewsService with, as the provider set it.
        val serviceIntent = ReflectionHelpers.getField<Intent>(ReflectionHelpers.getField(list, "mRemoteAdapter"), "mIntent")
        assertEquals(WidgetService::class.java.name, serviceIntent.component!!.className)
        // The host binds the service and shows the rows its factory hands over the binder in the widget's list.
        val service = Robolectric.buildService(WidgetService::class.java, serviceIntent).create().get()
        // asInterface wraps the service's binder in the factory interface; within one process it
        // hands back the local stub, so calls go straight to the factory.
        val factory = IRemoteViewsFactory.Stub.asInterface(service.onBind(serviceIntent))
        // Each adapter method forwards to the factory; getView applies the factory's RemoteViews
        // under the list, which creates the real row views that the checks read.
        list.adapter = object : BaseAdapter() {
            override fun getCount() = factory.count
            override fun getItem(position: Int) = null
            override fun getItemId(position: Int) = factory.getItemId(position)
            override fun getView(position: Int, convertView: View?, parent: ViewGroup) = factory.getViewAt(position)!!.apply(app, parent)
        }
        // The measure and layout pass creates the row children; the height must fit all five rows
        // for the start-time check to pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()
        // The start times are sorted, so the check covers which rows exist and not the order the
        // factory gives them.
        assertEquals(listOf("09:00", "10:00", "11:00", "11:30", "14:00"), rows.map { text(it, R.id.eventStart) }.sorted())
        val lab = rows.single { text(it, R.id.eventStart) == "10:00" }
        assertEquals("11:00", text(lab, R.id.eventEnd))
        assertEquals("Engineering Building - Lab 2", text(lab, R.id.eventLocation))
        // The lab row shows the on-campus marker and hides the online one; the 14:00 live lecture
        // below is the reverse.
        assertEquals(View.VISIBLE, lab.findViewById<View>(R.id.eventOnCampus).visibility)
        assertEquals(View.GONE, lab.findViewById<View>(R.id.eventOnline).visibility)
        val remote = rows.single { text(it, R.id.eventStart) == "14:00" }
        assertEquals("Software Engineering Live Lecture", text(remote, R.id.eventTitle))
        assertEquals(View.VISIBLE, remote.findViewById<View>(R.id.eventOnline).visibility)
        assertEquals(View.GONE, remote.findViewById<View>(R.id.eventOnCampus).visibility)
        // A tap on a row: the host fills the row's fill-in intent into the provider's template and sends it.
        list.performItemClick(lab, rows.indexOf(lab), 0)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        // The item travels as a Serializable extra, and its end time shows that the intent came
        // from the tapped lab row.
        assertEquals("11:00", (started.getSerializableExtra("item") as TimetableItem).endTime)
    }
}
