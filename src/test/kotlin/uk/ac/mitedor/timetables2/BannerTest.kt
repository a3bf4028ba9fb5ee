/*
 * Drives MainActivity to check two parts of the main screen: the offline indicator and the news
 * banner. The indicator follows the active network that the shadow ConnectivityManager reports.
 * Each time the network switches between none and connected Wi-Fi, the main looper is idled past
 * the check interval. Dismissing the banner stores an integer under "update" in the default
 * preferences. Fresh activities are then built to see how that stored value decides whether the
 * banner returns on the next launch.
 */
package uk.ac.mitedor.timetables2

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo

/** J21: the offline indicator and the news banner. */
@RunWith(RobolectricTestRunner::class)
class BannerTest {

    /**
     * True only for View.VISIBLE, so INVISIBLE and GONE both count as hidden.
     */
    private fun MainActivity.visible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun offlineIndicatorAndBannerDismissal() {
        val activity = launchMain().get()
        val pref = PreferenceManager.getDefaultSharedPreferences(activity)

        // The indicator follows the connection, checked every two seconds.
        val cm = shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // Idling for three seconds is longer than the two-second interval, so each poll lets at
        // least one connection check run before the next assertion.
        val poll = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)) }
        poll()
        assertEquals(false, activity.visible(R.id.offlineIndicator))
        // A null active network is how ConnectivityManager reports that there is no connection at
        // all.
        cm.setActiveNetworkInfo(null)
        poll()
        assertEquals(true, activity.visible(R.id.offlineIndicator))
        cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        poll()
        assertEquals(false, activity.visible(R.id.offlineIndicator))

        // The banner shows on the month view.
        assertEquals("Coronavirus and Campus Safety", activity.findViewById<TextView>(R.id.textView8).text.toString())
        assertEquals(true, activity.visible(R.id.welcomeBackHeader))

        // Tapping its body hides it and stores 2: it comes back on the next launch.
        activity.findViewById<View>(R.id.welcomeBackHeader).performClick()
        // The -1 default means a missing "update" key fails the comparison instead of matching.
        assertEquals(listOf(false, 2), listOf(activity.visible(R.id.welcomeBackHeader), pref.getInt("update", -1)))
        // A new activity reads the stored 2 and has to show the banner again.
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.idleUntil { true }
        assertEquals(true, second.visible(R.id.welcomeBackHeader))

        // Its close button stores 4: it stays away, also after visiting another screen and on the next launch.
        second.findViewById<View>(R.id.headerClose).performClick()
        assertEquals(listOf(false, 4), listOf(second.visible(R.id.welcomeBackHeader), pref.getInt("update", -1)))
        // After the year view and a return to the month view, the banner must still be hidden. The
        // returning month screen has to honour the stored 4, not just a view left hidden.
        second.findViewById<View>(R.id.menuYearView).performClick()
        Host.idleUntil { true }
        second.findViewById<View>(R.id.menuMonthView).performClick()
        Host.idleUntil { true }
        assertEquals(false, second.visible(R.id.welcomeBackHeader))
        val third = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.idleUntil { true }
        assertEquals(false, third.visible(R.id.welcomeBackHeader))
    }
}
