package uk.ac.mitedor.timetables2

import android.Manifest.permission.READ_CALENDAR
import android.Manifest.permission.WRITE_CALENDAR
import android.accounts.AccountManager
import android.app.Activity
import android.app.Application
import android.content.ContentResolver
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.ListPreference
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import androidx.work.WorkInfo
import androidx.work.impl.WorkManagerImpl
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowDialog
import uk.ac.mitedor.timetables2.preferences.TimePreference
import uk.ac.mitedor.timetables2.view.SettingContainerFragment
import uk.ac.mitedor.timetables2.view.SettingsFragment

/** J11: drawer Settings -> the preferences, the time dialog, calendar sync with its permission, about and licences. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SettingsTest {
    private val authority = "uk.ac.mitedor.datasync.provider"

    /** The time of day (a quarter hour) the daily summary work is now due, as WorkManager holds it. */
    private fun dailySummaryAt(app: Application): String {
        var at = ""
        // Off the main thread: WorkManager's database refuses queries there.
        thread {
            val wm = WorkManagerImpl.getInstance(app)
            val work = wm.getWorkInfosForUniqueWork("dailyNotification").get().single { it.state == WorkInfo.State.ENQUEUED }
            val delay = wm.workDatabase.workSpecDao().getWorkSpec(work.id.toString())!!.initialDelay
            // The delay was counted from the enqueueing, a little before now: the due time is the quarter hour below.
            val due = Calendar.getInstance().apply { timeInMillis += delay; set(Calendar.MINUTE, get(Calendar.MINUTE) / 15 * 15) }
            at = SimpleDateFormat("HH:mm", Locale.ENGLISH).format(due.time)
        }.join()
        return at
    }

    /** The settings list row titled [title], once laid out. */
    private fun row(settings: SettingsFragment, title: String): View {
        val find = {
            val list = settings.listView
            (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(android.R.id.title)?.text == title }
        }
        Host.idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); find() != null }
        return find()!!
    }

    @Test
    fun settingsScreen() {
        val app = Host.start()
        val account = signIn(app)
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().putInt("onboardversion", 1).putBoolean("showMultiDots", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The activity's download stores the timetable, then reschedules the reminders: wait for it, so that below
        // only leaving settings reschedules them.
        Host.idleUntil { activity.calViewModel.allEvents.value?.isNotEmpty() == true }
        activity.findViewById<View>(R.id.menuSettings).performClick()
        Host.idleUntil { true }
        val container = (activity.supportFragmentManager.findFragmentById(R.id.fragment3) as NavHostFragment)
            .childFragmentManager.fragments.last() as SettingContainerFragment
        val settings = container.childFragmentManager.findFragmentById(R.id.settingsPreferences) as SettingsFragment

        // The preferences show what is stored.
        assertTrue(settings.findPreference<SwitchPreferenceCompat>("showMultiDots")!!.isChecked)
        assertTrue(settings.findPreference<SwitchPreferenceCompat>("activityNotifications")!!.isChecked)
        assertEquals("10 minutes", settings.findPreference<ListPreference>("preAlarmTimeMins")!!.summary)
        val calSync = settings.findPreference<SwitchPreferenceCompat>("calSync")!!
        assertFalse(calSync.isChecked)

        // About text and the licences link.
        assertEquals("Timetables 4.2.3 (build 2469)", container.requireView().findViewById<TextView>(R.id.aboutContent).text.lines().first())
        container.requireView().findViewById<View>(R.id.oss_link).performClick()
        assertEquals(OssLicensesMenuActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        // The summary time opens the time dialog at the stored 08:00; 07:45 is stored as 465.
        row(settings, "Daily summary time").performClick()
        Host.idleUntil { container.childFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") != null }
        val dialog = (container.childFragmentManager.findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") as DialogFragment).dialog as AlertDialog
        val picker = (dialog.window!!.decorView as ViewGroup).descendants().filterIsInstance<TimePicker>().single()
        assertEquals(listOf(8, 0), listOf(picker.hour, picker.minute))
        picker.hour = 7
        picker.minute = 45
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idleUntil { !dialog.isShowing }
        assertEquals(465, prefs.getInt("notificationTime", 0))
        assertEquals("08:00", dailySummaryAt(app))

        // Sync on asks for the calendar permission; a refusal turns the switch back off and stops syncing.
        // (Android may collect garbage at any moment: the screen must still hear the switch after one.)
        System.gc()
        assertEquals(1, ContentResolver.getIsSyncable(account, authority))
        row(settings, "Sync to device calendar").performClick()
        val first = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(WRITE_CALENDAR, READ_CALENDAR), first.requestedPermissions.toList())
        answerPermissions(activity, first, PERMISSION_DENIED)
        Host.idleUntil { !calSync.isChecked }
        assertFalse(prefs.getBoolean("calSync", true))
        assertEquals(0, ContentResolver.getIsSyncable(account, authority))

        // After a denial Android has the app explain first; ok asks again, and a grant sets syncing up.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(WRITE_CALENDAR, true)
        row(settings, "Sync to device calendar").performClick()
        val explain = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue((explain.window!!.decorView as ViewGroup).descendants()
            .any { it is TextView && it.text == "This requires permission to access your calendars. Is this ok?" })
        explain.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idleUntil { shadowOf(activity).lastRequestedPermission !== first }
        val second = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(WRITE_CALENDAR, READ_CALENDAR)
        answerPermissions(activity, second, PERMISSION_GRANTED)
        Host.idleUntil { true }
        assertTrue(calSync.isChecked)
        assertEquals(1, ContentResolver.getIsSyncable(account, authority))
        assertTrue(ContentResolver.getSyncAutomatically(account, authority))
        assertEquals(listOf(3600L), ContentResolver.getPeriodicSyncs(account, authority).map { it.period })

        // Sync off stops it.
        row(settings, "Sync to device calendar").performClick()
        Host.idleUntil { true }
        assertEquals(0, ContentResolver.getIsSyncable(account, authority))
        assertFalse(ContentResolver.getSyncAutomatically(account, authority))

        // Leaving settings reschedules the reminders with the new summary time.
        activity.findViewById<View>(R.id.menuMonthView).performClick()
        Host.idleUntil { dailySummaryAt(app) == "07:45" }
    }

    /** Taps Settings in the drawer and returns its preferences. */
    private fun openSettings(activity: MainActivity): SettingsFragment {
        activity.findViewById<View>(R.id.menuSettings).performClick()
        Host.idleUntil { true }
        return (activity.shown() as SettingContainerFragment).childFragmentManager.findFragmentById(R.id.settingsPreferences) as SettingsFragment
    }

    @Test
    fun settingsOpenedAgainAsksOnce() {
        val activity = launchMain().get()
        openSettings(activity)
        activity.findViewById<View>(R.id.menuMonthView).performClick()
        Host.idleUntil { true }
        row(openSettings(activity), "Sync to device calendar").performClick()
        assertEquals(listOf(WRITE_CALENDAR, READ_CALENDAR), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun syncSwitchWithNoAccount() {
        val activity = launchMain().get()
        val settings = openSettings(activity)
        shadowOf(activity.application).grantPermissions(WRITE_CALENDAR, READ_CALENDAR)
        // The account is removed (as from the system's account settings) while the screen is open.
        AccountManager.get(activity).accounts.forEach { AccountManager.get(activity).removeAccountExplicitly(it) }
        row(settings, "Sync to device calendar").performClick()
        Host.idleUntil { true }
        assertTrue(activity.shown() is SettingContainerFragment)
    }

    @Test
    fun timePreferenceMinutes() {
        val app = Host.start()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        // Inflated as a preference fragment inflates root_preferences, against the default preferences.
        val inflate = { PreferenceManager(app).inflateFromResource(app, R.xml.root_preferences, null).findPreference<TimePreference>("notificationTime")!! }
        // No stored value: the default of root_preferences, 08:00.
        assertEquals(480, inflate().time)
        // A stored value wins; setting the time stores it.
        prefs.edit().putInt("notificationTime", 615).commit()
        val pref = inflate()
        assertEquals(615, pref.time)
        pref.time = 1439
        assertEquals(1439, prefs.getInt("notificationTime", 0))
    }
}

/**
 * Android's answer to the activity's permission request: the result reaches the activity through its own
 * dispatch (which also ends the pending request), as the system's permission dialog delivers it.
 */
fun answerPermissions(activity: Activity, request: ShadowActivity.PermissionsRequest, result: Int) {
    val data = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result })
    Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
        .apply { isAccessible = true }.invoke(activity, request.requestCode, data)
}

private fun ViewGroup.descendants(): List<View> = (0 until childCount).flatMap { i ->
    getChildAt(i).let { listOf(it) + ((it as? ViewGroup)?.descendants() ?: emptyList()) }
}
