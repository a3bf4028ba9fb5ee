/*
 * Walks the navigation drawer of MainActivity in one long test, on a screen 2000dp tall. It checks
 * the header's photo, name and counts, then taps each screen item and compares the NavController
 * destination and the NavHostFragment back-stack depth. Next come the day view, the calendar-sync
 * permission flow with its picker, the logout confirmation and the About item. settle waits for
 * conditions that depend on loading, and dialogs are always read from the latest one that
 * ShadowDialog recorded.
 */
package uk.ac.mitedor.timetables2

import android.Manifest
import android.accounts.AccountManager
import android.content.ContentValues
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.provider.CalendarContract
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import androidx.navigation.fragment.NavHostFragment
import coil.drawable.CrossfadeDrawable
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** J6: the drawer's header and every item. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class DrawerTest {

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun headerItemsSyncLogoutAbout() {
        val controller = launchMain()
        val activity = controller.get()
        val app = activity.application
        // The header is taken as the parent of the month item, so header.findViewById reaches
        // every drawer item.
        val header = activity.findViewById<View>(R.id.menuMonthView).parent as View
        val nav = activity.findNavController(R.id.fragment3)

        // Header: photo from the photo URL, name, today's events and today's notifications.
        val now = Calendar.getInstance()
        // Counts how many of two moments, 5 and 45 minutes before now, fall on today's day of
        // year. Near midnight fewer do: at 00:30 only the 5-minute one counts, giving 1.
        val todaysNotifications = listOf(5, 45).count {
            Calendar.getInstance().apply { add(Calendar.MINUTE, -it) }[Calendar.DAY_OF_YEAR] == now[Calendar.DAY_OF_YEAR]
        }
        val photo = { header.findViewById<ImageView>(R.id.studentPhoto).drawable }
        // The photo is checked as a coil CrossfadeDrawable, which is there once an image has been
        // loaded into the view.
        settle { photo() is CrossfadeDrawable && header.text(R.id.notificationCount) == todaysNotifications.toString() &&
            header.text(R.id.eventCount) == "5" }
        // The photo request uses the student id. The hash value is not checked.
        assertTrue(Host.server.log().any { it.contains("/rail/photo-ttapp.php?id=201234567&hash=") })
        assertEquals(listOf("Jamie Student", "Events"), listOf(header.text(R.id.useInfoText), header.text(R.id.eventsInfoText)))

        // Each item opens its screen; tapping items again keeps one screen above the month view.
        val stack = { (activity.supportFragmentManager.findFragmentById(R.id.fragment3) as NavHostFragment).childFragmentManager.backStackEntryCount }
        // The year view is listed twice, so tapping the item of the screen already shown is
        // covered too.
        for ((item, dest) in listOf(R.id.menuYearView to R.id.yearViewFragment, R.id.menuYearView to R.id.yearViewFragment,
                R.id.menuTermDates to R.id.termDatesFragment, R.id.menuNotifications to R.id.notificationFragment,
                R.id.menuVideos to R.id.videosFragment, R.id.menuSettings to R.id.settingsFragment)) {
            header.findViewById<View>(item).performClick()
            // Each screen is left once it has shown what it loads.
            settle { activity.findViewById<ViewGroup>(R.id.todayNotifications)?.childCount != 0 }
            assertEquals(dest, nav.currentDestination!!.id)
            // A depth of exactly 1 after every tap means each item replaces the screen above the
            // month view instead of stacking on top of it.
            assertEquals(1, stack())
            assertTrue(header.findViewById<View>(item).isSelected)
        }
        header.findViewById<View>(R.id.menuMonthView).performClick()
        settle { true }
        // Returning to the month view leaves calContainerFragment with an empty back stack.
        assertEquals(listOf(R.id.calContainerFragment, 0), listOf(nav.currentDestination!!.id, stack()))

        // The Day item shows while the show_day_view flag is on; it hides the month grid and the date header, and the bar names the day.
        settle { header.findViewById<View>(R.id.menuDayView).visibility == View.VISIBLE }
        header.findViewById<View>(R.id.menuDayView).performClick()
        settle { activity.findViewById<View>(R.id.fragment).visibility == View.GONE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.dateText).visibility)
        // The action bar title has to contain the day of month of the selected day.
        assertTrue(activity.supportActionBar!!.title!!.contains("${activity.calViewModel.selectedDay.value!![Calendar.DAY_OF_MONTH]}"))
        header.findViewById<View>(R.id.menuMonthView).performClick()
        settle { activity.findViewById<View>(R.id.fragment).visibility == View.VISIBLE }

        // Sync asks for the calendar permission; once granted, the calendar picker opens.
        header.findViewById<View>(R.id.menuSync).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        // Both calendar permissions are requested together, in this order.
        assertEquals(listOf(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR), request.requestedPermissions.toList())
        // After a denial, an explanation comes first; its ok button asks again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR, true)
        header.findViewById<View>(R.id.menuSync).performClick()
        assertEquals("Permission required", latestDialog().findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The ok button repeats the request with the same request code as the first time.
        assertEquals(request.requestCode, shadowOf(activity).lastRequestedPermission.requestCode)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR)
        // A provider with one local calendar gives the picker an entry to list.
        Robolectric.setupContentProvider(DeviceCalendarProvider::class.java, CalendarContract.AUTHORITY)
        app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Personal"); put(CalendarContract.Calendars.ACCOUNT_NAME, "jamie@mail.example")
            put(CalendarContract.Calendars.ACCOUNT_TYPE, "LOCAL")
        })
        // The grant is delivered by calling onRequestPermissionsResult directly, with the recorded
        // code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        settle { true }
        assertEquals("Calendar to Sync to:", latestDialog().findViewById<TextView>(R.id.alertTitle)!!.text.toString())
        // Each picker entry shows the display name, then the account name in brackets on the next
        // line.
        assertEquals("Personal\n(jamie@mail.example)", latestDialog().listView.adapter.getItem(0))
        latestDialog().dismiss()

        // Logout asks first; No keeps the session.
        header.findViewById<View>(R.id.menuLogout).performClick()
        assertEquals("Are you sure?", latestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        settle { true }
        // Exactly one account of the app's type remains, so No did not sign out.
        assertEquals(1, AccountManager.get(app).getAccountsByType("uk.ac.mitedor").size)
        assertTrue(!latestDialog().isShowing)

        // About opens the licences screen.
        shadowOf(app).clearNextStartedActivities()
        header.findViewById<View>(R.id.menuAbout).performClick()
        assertEquals(OssLicensesMenuActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
