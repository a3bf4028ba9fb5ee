/*
 * Drives the event details screen from MainActivity's day list and also tests helpers that screen
 * relies on. row finds a laid-out row in the resumed day page. open taps it and waits until
 * ViewEventFragment shows the title and the expected number of location rows. back presses back
 * until that fragment is gone. Each UI test sets activity before using these. The first test walks
 * a lab, a clash, a remote lecture and a recorded lecture, and the next two cover the return
 * transition and repeated selection. The rest test Building.matches, MapUtil.closestDistance and
 * the signed route request without the UI.
 */
package uk.ac.mitedor.timetables2

import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.URLSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.internal.maps.zzz
import com.google.gson.Gson
import com.google.maps.android.PolyUtil
import java.lang.reflect.Proxy
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import uk.ac.mitedor.timetables2.data.Building
import uk.ac.mitedor.timetables2.data.google.GoogleRoute
import uk.ac.mitedor.timetables2.retrofit.GoogleRouteWebService
import uk.ac.mitedor.timetables2.util.MapUtil
import uk.ac.mitedor.timetables2.view.CalContainerFragment
import uk.ac.mitedor.timetables2.view.DayListFragment
import uk.ac.mitedor.timetables2.view.EventListFragment
import uk.ac.mitedor.timetables2.view.ViewEventFragment

@RunWith(RobolectricTestRunner::class)
class EventDetailsTest {
    /**
     * Each test assigns this before calling find, row, open or back. Using them first throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity

    private fun <T : View> find(id: Int): T = activity.findViewById(id)
    private fun text(id: Int) = find<TextView>(id).text.toString()
    private fun visible(id: Int) = find<View>(id).visibility == View.VISIBLE
    /**
     * The fragments held by the NavHostFragment at fragment3, which are the screens currently
     * shown.
     */
    private fun shown() = activity.supportFragmentManager.findFragmentById(R.id.fragment3)!!.childFragmentManager.fragments
    /**
     * Null while no details screen is present, which is the condition back waits for.
     */
    private fun details() = shown().filterIsInstance<ViewEventFragment>().firstOrNull()

    /** The visible day page's row whose title is [title], laid out as the screen shows it. */
    private fun row(title: String): View {
        lateinit var found: View
        Host.idleUntil {
            // Goes down from the calendar container to the day list to its pages. Each single()
            // fails if zero or several fragments of that type exist.
            val days = shown().filterIsInstance<CalContainerFragment>().single().childFragmentManager.fragments
                .filterIsInstance<DayListFragment>().single().childFragmentManager.fragments
            // Of the day pages, only the one expected on screen is resumed, and single() fails if
            // none or several are.
            val list = days.filterIsInstance<EventListFragment>().single { it.isResumed }
                .requireView().findViewById<RecyclerView>(R.id.eventListRecyclerView)
            // The list is measured and laid out by hand at 1080 by 4000 px so that its rows exist
            // as children to search.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.eventTitle).text == title }?.also { found = it } != null
        }
        return found
    }

    /** Taps the row titled [title] and waits for the details and their location rows. */
    private fun open(title: String, rows: Int): ViewEventFragment {
        row(title).performClick()
        // Waiting for the row count as well as the title means the location list is complete
        // before the test reads it.
        Host.idleUntil { details()?.view?.findViewById<TextView>(R.id.eventTitle2)?.text == title
                && find<LinearLayout>(R.id.locationsList).childCount == rows }
        return details()!!
    }

    private fun back() {
        activity.onBackPressed()
        Host.idleUntil { details() == null }
    }

    private fun location(i: Int) = find<LinearLayout>(R.id.locationsList).getChildAt(i)

    @Test
    fun tappingAnEventShowsItsDetailsStaffRemoteSectionAndLocations() {
        val app = Host.start()
        signIn(app)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val today = Calendar.getInstance()

        // Back-to-back lab in two buildings with two staff.
        var fragment = open("Computer Systems Lab", 2)
        assertEquals("10:00", text(R.id.startTime2))
        assertEquals("11:00", text(R.id.endTime2))
        val day = today.get(Calendar.DAY_OF_MONTH)
        // The regex accepts st, nd, rd or th after the day number, so only the order of weekday,
        // day, month and year is fixed.
        assertTrue(text(R.id.dateText2).matches(Regex(SimpleDateFormat("EEEE '$day'", Locale.ENGLISH).format(today.time)
                + "(st|nd|rd|th) " + SimpleDateFormat("MMMM yyyy", Locale.ENGLISH).format(today.time))))
        assertEquals("Computer Systems", text(R.id.moduleDesc))
        assertEquals("Back to Back", text(R.id.eventInfoBadge2))
        assertTrue(visible(R.id.eventInfoBadge2))
        val reed = find<LinearLayout>(R.id.staffList).getChildAt(0)
        val helper = find<LinearLayout>(R.id.staffList2).getChildAt(0)
        assertEquals("Prof Tom Reed", reed.findViewById<TextView>(R.id.staffName).text)
        assertEquals("t.reed@university.example", reed.findViewById<TextView>(R.id.staffEmail).text)
        assertEquals("0151 794 0077", reed.findViewById<TextView>(R.id.staffPhone).text)
        assertEquals("Sam Helper", helper.findViewById<TextView>(R.id.staffName).text)
        // Staff photos are requested by email address, with type=staff and email=true at the end
        // of the URL.
        Host.idleUntil { Host.server.log().any { it.contains("/rail/photo-ttapp.php?id=t.reed@university.example&hash=") && it.endsWith("&type=staff&email=true") } }
        assertFalse(visible(R.id.remoteDetails))
        assertFalse(visible(R.id.exoPlayer))
        // Opening the details fetches the building list from the services host.
        assertTrue(Host.server.log().any { it == "GET services.example /poi/Pois?type=building" })
        // Two rows, the multiple-locations notice, and both tooltips until tapped.
        assertEquals("Engineering Building - Lab 2", location(0).findViewById<TextView>(R.id.locationText).text)
        assertTrue(visible(R.id.multipleLocations))
        assertTrue(visible(R.id.multipleTooltip) && visible(R.id.expandMaptooltip))
        find<View>(R.id.multipleTooltip).performClick()
        find<View>(R.id.expandMaptooltip).performClick()
        assertFalse(visible(R.id.multipleTooltip) || visible(R.id.expandMaptooltip))
        find<View>(R.id.expandBtn).performClick()
        // The expanded map is 500dp in pixels: 500 at density 1, 1500 at density 3.
        assertEquals((500 * app.resources.displayMetrics.density).toInt(), find<View>(R.id.eventMap).layoutParams.height)
        // Selecting the second room finds its building ("GSTEPH" is the Gordon building) and queues its marker.
        location(1).performClick()
        // Waits until the selected building's position is set. The first member of the pair stays
        // null.
        Host.idleUntil { fragment.positions.value?.second != null }
        assertEquals(LatLng(53.4023, -2.9662), fragment.positions.value!!.second)
        assertNull(fragment.positions.value!!.first)
        // Exactly one marker is waiting to be added, and it is for the chosen building.
        assertEquals("Gordon Building", fragment.unAddedMarkers.single().title)
        assertTrue(location(1).findViewById<TextView>(R.id.locationText).isSelected)
        assertFalse(location(0).findViewById<TextView>(R.id.locationText).isSelected)
        // Choosing a room hides the multiple-locations notice.
        assertFalse(visible(R.id.multipleLocations))
        back()

        // The tooltips show once.
        open("Computer Systems Lab", 2)
        assertFalse(visible(R.id.multipleTooltip) || visible(R.id.expandMaptooltip))
        back()

        // A clash, in one room: selected without a tap.
        fragment = open("Data Structures Tutorial", 1)
        assertEquals("Clash", text(R.id.eventInfoBadge2))
        // The clash badge is selected by the screen itself.
        assertTrue(find<TextView>(R.id.eventInfoBadge2).isSelected)
        Host.idleUntil { fragment.positions.value?.second != null }
        assertEquals(LatLng(53.4042, -2.9639), fragment.positions.value!!.second)
        assertTrue(visible(R.id.viewRoomInfo).not())
        back()

        // The remote lecture: text, code, the link to its meeting, and the virtual location's links.
        open("Software Engineering Live Lecture", 1)
        assertTrue(visible(R.id.remoteDetails))
        assertEquals("This lecture is online. Join with the link below.", text(R.id.remoteInfo))
        assertEquals("(482913)", text(R.id.remoteCode))
        find<View>(R.id.remoteLink).performClick()
        // The meeting link opens as ACTION_VIEW on its URL.
        val meeting = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, meeting.action)
        assertEquals("https://meet.example/j/482913", meeting.dataString)
        // The notice holds a Spanned with one URLSpan, and LinkMovementMethod makes that span
        // tappable.
        val virtual = find<TextView>(R.id.multipleLocations).text as Spanned
        assertEquals("Join at meet.example/j/482913", virtual.toString())
        assertEquals("https://meet.example/j/482913", virtual.getSpans(0, virtual.length, URLSpan::class.java).single().url)
        assertTrue(visible(R.id.multipleLocations) && find<TextView>(R.id.multipleLocations).movementMethod is LinkMovementMethod)
        back()

        // Yesterday's recorded lecture: its thumbnail, which opens the player from the start.
        val pager = find<ViewPager>(R.id.dayViewPager)
        // Moving the pager back one page shows the previous day.
        pager.currentItem = pager.currentItem - 1
        open("Introduction to Programming Lecture", 1)
        assertTrue(visible(R.id.exoPlayer))
        Host.idleUntil { find<ImageView>(R.id.exoPlayer).drawable != null }
        // The thumbnail path is built from the stream id.
        assertTrue(Host.server.log().contains("GET services.example /video/thumbnail/comp101-lec-06.png"))
        find<View>(R.id.exoPlayer).performClick()
        val play = shadowOf(activity).nextStartedActivity
        assertEquals(FullscreenVideoActivity::class.java.name, play.component!!.className)
        // The player receives the stream id as its "streamId" extra.
        assertEquals("comp101-lec-06", play.getStringExtra("streamId"))
    }

    // A phone-sized screen: at the default size the day list under the month has no height, so
    // none of its rows take part in the move back.
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    fun goingBackFromAnEventLetsItsReturnTransitionEndAndShowsTheDayListAgain() {
        signIn(Host.start())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        open("Computer Systems Lab", 2)
        back()
        // The shared-element move back ends after the details have left the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(row("Computer Systems Lab").isShown)
    }

    @Test
    fun showingAnItemAgainKeepsOneCardPerStaffMember() {
        signIn(Host.start())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        open("Computer Systems Lab", 2)
        // Selecting the already selected item again rebinds the details. Each staff list must
        // still hold one card, so cards are not appended twice.
        activity.calViewModel.selectItem(activity.calViewModel.selectedItem.value!!)
        Host.idleUntil { true }
        assertEquals(listOf(1, 1), listOf(find<LinearLayout>(R.id.staffList).childCount, find<LinearLayout>(R.id.staffList2).childCount))
    }

    @Test
    fun buildingMatchesItsIdOrAnAlternateNameIgnoringCaseAndGstephMatchesGord() {
        // The Building is built from JSON with Gson, so only _id and alternateNames are set.
        // alternateNames is JSON null when no names are given.
        fun building(id: String, vararg names: String) = Gson().fromJson(
                """{"_id":"$id","alternateNames":${if (names.isEmpty()) "null" else Gson().toJson(names)}}""", Building::class.java)
        val hub = building("CTH", "Teaching Hub")
        assertTrue(hub.matches("cth") && hub.matches("TEACHING hub"))
        // A partial name does not match, and "gsteph" matches no building but Gord.
        assertFalse(hub.matches("Teaching") || hub.matches("gsteph"))
        assertTrue(building("Gord").matches("GSTEPH"))
        // The GSTEPH-to-Gord rule only works one way: an id of GSTEPH does not match "gord".
        assertFalse(building("GSTEPH").matches("gord"))
        // Only the whole id matches, not a text that starts with it.
        assertFalse(building("ENG").matches("eng2"))
        val default = Locale.getDefault()
        try {
            // Lower-casing does not follow the device's language (Turkish has a dotless i).
            Locale.setDefault(Locale("tr"))
            // Both the id and an alternate name are checked while the Turkish default is in force.
            assertTrue(building("GUILD", "UNION").matches("guild") && building("X", "UNION").matches("union"))
        } finally {
            // Restored in finally so the changed default locale does not carry into other tests in
            // the same JVM.
            Locale.setDefault(default)
        }
    }

    @Test
    fun closestDistanceIsToTheNearestPointOfAnySegmentInMetres() {
        // The Polyline wraps a reflection Proxy of zzz that answers getPoints with the given
        // points and returns null for every other method, so no map is needed.
        fun route(vararg p: Pair<Double, Double>) = Polyline(Proxy.newProxyInstance(zzz::class.java.classLoader, arrayOf(zzz::class.java))
                { _, m, _ -> if (m.name == "getPoints") p.map { LatLng(it.first, it.second) } else null } as zzz)
        // An L-shaped path: 0.002° east along the equator, then 0.002° north.
        val path = route(0.0 to 0.0, 0.0 to 0.002, 0.002 to 0.002)
        // Beside the first segment, beyond its start (clamped to the end point), and nearest the second segment.
        assertEquals(111.3199, MapUtil.closestDistance(LatLng(0.001, 0.001), path), 1e-4)
        // The point is 0.001° west of the path's start, so the distance is measured to that end
        // point: 111.3199 m.
        assertEquals(111.3199, MapUtil.closestDistance(LatLng(0.0, -0.001), path), 1e-4)
        // The point is 0.0001° of longitude from the second segment, giving 11.13199 m, while the
        // first segment is 0.0015° away.
        assertEquals(11.13199, MapUtil.closestDistance(LatLng(0.0015, 0.0021), path), 1e-4)
        // A zero-length segment measures to its point; a single point gives no segment at all.
        assertEquals(111.3199, MapUtil.closestDistance(LatLng(0.001, 0.0), route(0.0 to 0.0, 0.0 to 0.0)), 1e-4)
        // With one point there is no segment, so the result is positive infinity, compared exactly
        // with a delta of 0.
        assertEquals(Double.POSITIVE_INFINITY, MapUtil.closestDistance(LatLng(0.0, 0.0), route(0.0 to 0.0)), 0.0)
    }

    @Test
    fun routeRequestIsSignedOverItsPathAndQueryWithAUrlSafeSignatureAndItsAnswerParsed() {
        val app = Host.start()
        val gord = LatLng(53.4023, -2.9662)
        var route: GoogleRoute? = null
        // observeForever needs no lifecycle owner. The Observer stores the parsed answer for the
        // wait below.
        GoogleRouteWebService(app).getRoute(LatLng(53.4046927, -2.9670499), gord).observeForever(Observer { route = it })
        Host.idleUntil { route != null }
        // HmacSHA1 keyed with the decoded route secret over "/maps/api/directions/json?...": URL-safe ('-', not '+').
        assertTrue(Host.server.log().contains("GET maps.googleapis.com /maps/api/directions/json?origin=53.4046927,-2.9670499"
                + "&destination=53.4023,-2.9662&mode=walking&client=ROUTE_CLIENT_PLACEHOLDER&signature=AswkjihR4xGpXqeLwM-TcVibaOE="))
        val leg = route!!.routes!!.single().legs.single()
        // The leg distance is 272, read as a whole number, and its duration text is "3 mins".
        assertEquals(272, leg.distance.value)
        assertEquals("3 mins", leg.duration.text)
        // The last point of the step's decoded polyline lies at the destination's latitude, within
        // 1e-5.
        assertEquals(gord.latitude, PolyUtil.decode(leg.steps.single().polyline.points).last().latitude, 1e-5)
        // The northeast corner of the bounds has the origin's latitude, the more northerly of the
        // two points.
        assertEquals(53.4046927, route!!.routes!![0].bounds.northeast.lat, 1e-7)
    }
}
