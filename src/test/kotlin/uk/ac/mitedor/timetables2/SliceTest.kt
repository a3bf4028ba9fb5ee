package uk.ac.mitedor.timetables2

import android.content.Intent
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.ac.mitedor.timetables2.retrofit.TimetablesWebService
import uk.ac.mitedor.timetables2.slice.TodaySliceProvider

@RunWith(RobolectricTestRunner::class)
class SliceTest {
    private val authority = "uk.ac.mitedor.timetables2.slice"

    /** The slice host binds content://...slice/today: one row per event of today, each opening the app. */
    @Test
    fun todaySliceListsTodaysEvents() {
        val app = Host.start()
        signIn(app)
        runBlocking(Dispatchers.IO) { TimetablesWebService(app).updateTimetableDirect() }
        val provider = Robolectric.setupContentProvider(TodaySliceProvider::class.java, authority)
        val slice = provider.onBindSlice(Uri.parse("content://$authority/today"))!!
        assertEquals(listOf("Introduction to Programming Lecture", "Computer Systems Lab", "Data Structures Tutorial",
            "Calculus Seminar", "Software Engineering Live Lecture"), slice.rows.map { it.title.toString() })
        val open = shadowOf(slice.rows.first().primaryAction!!.action).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
    }

    /** "/" answers a single row, any other path but "/today" no slice; no assistant, no grant. */
    @Test
    fun slicePaths() {
        val app = Host.start()
        val provider = Robolectric.setupContentProvider(TodaySliceProvider::class.java, authority)
        assertEquals(listOf("URI found."), provider.onBindSlice(Uri.parse("content://$authority/"))!!.rows.map { it.title })
        assertNull(provider.onBindSlice(Uri.parse("content://$authority/tomorrow")))
        assertNull(provider.onBindSlice(Uri.parse("content://$authority")))
        assertEquals(emptyMap<String, Any>(), app.getSharedPreferences("slice_permissions", 0).all)
    }

    /** With an assistant (a VoiceInteractionService) installed, the app's start grants it the slice URI. */
    @Test
    fun appStartGrantsAssistant() {
        val app = Host.start()
        val assistant = ResolveInfo().apply { serviceInfo = ServiceInfo().apply { packageName = "com.example.assistant"; name = "Voice" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent("android.service.voice.VoiceInteractionService"), assistant)
        // Robolectric created the application before the test could install the assistant; Android runs
        // Application.onCreate again when it next starts the app's process, as here.
        app.onCreate()
        assertEquals(setOf("com.example.assistant"),
            app.getSharedPreferences("slice_permissions", 0).getStringSet("content://$authority", null))
    }
}
