/*
 * Drives OnboardingActivity in two ways. shownOnceAfterSignIn takes the intent a fresh signed-in
 * MainActivity starts and builds the onboarding activity from it. It then moves the pager by
 * setting currentItem: the third page must request fine location only once, and the last page must
 * store onboardversion 1 and finish after one second of main-looper time, after which a new
 * MainActivity starts no onboarding. pageTableReturningUserAndSkip seeds preferences without
 * signing in and builds every page from the adapter to read its title and body. It then checks
 * that Skip stores the same version and finishes.
 */
package uk.ac.mitedor.timetables2

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import java.time.Duration
import me.relex.circleindicator.CircleIndicator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J16: the onboarding pages a signed-in user gets once. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    /**
     * Throws a NullPointerException if no view with that id exists under the receiver, so a wrong
     * id fails the test at once.
     */
    private fun View.textOf(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun shownOnceAfterSignIn() {
        val app = Host.start()
        signIn(app)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(OnboardingActivity::class.java.name, intent.component!!.className)
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java, intent).setup().get()
        val pager = onboarding.findViewById<ViewPager>(R.id.onboardPager)
        // The pager adds its page views during layout on the main looper, so getChildAt(0) can
        // only be read once at least one child exists.
        Host.idleUntil { pager.childCount > 0 }
        assertEquals(5, pager.adapter!!.count)
        assertEquals(5, onboarding.findViewById<CircleIndicator>(R.id.indicator).childCount)
        assertEquals("Welcome to Timetables", pager.getChildAt(0).textOf(R.id.onboardTitle))

        // The third page asks for fine location; after an answer it does not ask again.
        pager.currentItem = 1
        pager.currentItem = 2
        val asked = shadowOf(onboarding).lastRequestedPermission
        assertEquals(listOf(ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        // The request is denied. The repeat visit below must still not ask, so any answer stops
        // the prompt, not only a grant.
        answerPermissions(onboarding, asked, PERMISSION_DENIED)
        pager.currentItem = 1
        pager.currentItem = 2
        // assertSame compares the request object itself: a second request would have replaced
        // lastRequestedPermission with a new one.
        assertSame(asked, shadowOf(onboarding).lastRequestedPermission)

        // The last page records onboarding and closes a second later; the next launch does not bring it back.
        pager.currentItem = 4
        // The version is stored as soon as the last page is reached, before any closing delay
        // runs.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("onboardversion", 0))
        // idle() runs only tasks that are already due, so the activity must not be finishing yet.
        // idleFor then advances the looper clock by one second, past the delay that finishes it.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(onboarding.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(onboarding.isFinishing)
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // generateSequence stops at the first null, so this collects every activity the new
        // MainActivity started, in order.
        val started = generateSequence { shadowOf(again).nextStartedActivity }.map { it.component?.className }.toList()
        assertFalse(started.contains(OnboardingActivity::class.java.name))
    }

    @Test
    fun pageTableReturningUserAndSkip() {
        val app = Host.start()
        // An earlier version of the app left the user's name behind.
        app.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("user", "jstudent").commit()
        app.getSharedPreferences("userInfo", Context.MODE_PRIVATE).edit().putString("userRealName", "Jamie Student").commit()
        val onboarding = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val adapter = onboarding.findViewById<ViewPager>(R.id.onboardPager).adapter!!
        // instantiateItem into a detached FrameLayout builds each page view without the pager
        // choosing which pages to keep, so all five pages can be read at once.
        val pages = (0 until adapter.count).map { adapter.instantiateItem(FrameLayout(onboarding), it) as View }
        assertEquals(listOf("Welcome back, Jamie", "Find your way", "Stay on time", "Catch up on videos", "You're all set!"),
            pages.map { it.textOf(R.id.onboardTitle) })
        // A returning user gets onboard1_alternate_body on the first page, and the last page's
        // body is the empty string resource.
        assertEquals(listOf(R.string.onboard1_alternate_body, R.string.onboard2_body, R.string.onboard3_body, R.string.onboard4_body, R.string.empty)
            .map { app.getString(it) }, pages.map { it.textOf(R.id.onboardBody) })

        // Skipping from the first page stores the same version 1 as reaching the last page, and
        // the activity is finishing at once, with no delay.
        onboarding.findViewById<View>(R.id.skipBtn).performClick()
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(app).getInt("onboardversion", 0))
        assertTrue(onboarding.isFinishing)
    }
}
