/*
 * Exercises the Videos screen and the fullscreen player. Helpers sign in, open Videos from the
 * drawer and dig through the nav host's child fragments to the Recently Added or Category page.
 * They then lay its list out until the expected number of rows exists. One test reads titles,
 * dates, times and thumbnail requests, switches to the Category tab and plays a row's stream. The
 * others check the empty state for a user without streams, that destroying the player ends its
 * playback thread, and where playback starts for a given position.
 */
package uk.ac.mitedor.timetables2

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.material.tabs.TabLayout
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.ac.mitedor.timetables2.view.VideoResultFragment
import uk.ac.mitedor.timetables2.view.VideosFragment

@RunWith(RobolectricTestRunner::class)
class VideosTest {
    /**
     * Set by openVideos; page and rows read it, so openVideos must run before them.
     */
    private lateinit var activity: MainActivity

    /** Opens Videos from the drawer as the signed-in [user]. */
    private fun openVideos(user: String, password: String) {
        signIn(Host.start(), user, password)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.menuVideos).performClick()
    }

    /** The Recently Added (true) or Category page once it is on screen. */
    private fun page(recent: Boolean): View {
        lateinit var page: View
        Host.idleUntil {
            // Goes down two fragment levels, from the nav host R.id.fragment3 to its single
            // VideosFragment and then to that fragment's pages; any missing level gives an empty
            // list, so the wait just checks again.
            val pages = activity.supportFragmentManager.findFragmentById(R.id.fragment3)!!.childFragmentManager.fragments
                .filterIsInstance<VideosFragment>().singleOrNull()?.childFragmentManager?.fragments.orEmpty()
            // Pages are told apart by their recent argument, which is true for Recently Added; a
            // page counts only once its view exists.
            pages.filterIsInstance<VideoResultFragment>().firstOrNull { it.requireArguments().getBoolean("recent") == recent }
                ?.view?.also { page = it } != null
        }
        return page
    }

    /** The page's rows once it has [count] of them, laid out as the screen shows them. */
    private fun rows(recent: Boolean, count: Int): List<View> {
        val list = page(recent).findViewById<RecyclerView>(R.id.videoList)
        Host.idleUntil {
            // The 4000 px height lets all expected rows be laid out at once, since a RecyclerView
            // only keeps children for rows that fit.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 4000)
            list.childCount == count
        }
        return (0 until count).map { list.getChildAt(it) }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Idles the main looper in 10 ms steps of the clock, so the player's own timed work runs too. */
    private fun playUntil(done: () -> Boolean) = Host.idleUntil(20000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        done()
    }

    /**
     * Builds the text for the date n days back in the English "EE d MMM y" pattern the rows show,
     * so the expectations follow the real calendar.
     */
    private fun daysAgo(n: Int): String = Calendar.getInstance().run {
        add(Calendar.DAY_OF_YEAR, -n)
        SimpleDateFormat("EE d MMM y", Locale.ENGLISH).format(time)
    }

    @Test
    fun videosListRecordedEventsNewestFirstAndByCategoryAndARowPlaysItsStream() {
        openVideos("jstudent", "student-pass")
        // Newest first: the three recorded events are one, two and three days old, as the date
        // check below confirms.
        val recent = rows(true, 3)
        assertEquals(listOf("Introduction to Programming Lecture", "Calculus Lecture", "Introduction to Programming Lecture"),
                recent.map { it.text(R.id.videoTitle) })
        assertEquals((1..3).map { daysAgo(it) }, recent.map { it.text(R.id.videoDate) })
        assertEquals("13:00 - 14:00", recent[0].text(R.id.videoTime))
        Host.idleUntil { recent.all { it.findViewById<ImageView>(R.id.videoThumbnail).drawable != null } }
        // Each recent row fetches its thumbnail by stream id, and the server log records one GET
        // per thumbnail.
        assertTrue(Host.server.log().containsAll(listOf("comp101-lec-06", "math101-lec-03", "comp101-lec-05")
                .map { "GET services.example /video/thumbnail/$it.png" }))

        activity.findViewById<TabLayout>(R.id.videoTabs).getTabAt(1)!!.select()
        // The Category page mixes section headers and video rows: its five children are two module
        // titles, each followed by its dated videos.
        val groups = rows(false, 5)
        assertEquals(listOf("Introduction to Programming Lecture", daysAgo(1), daysAgo(3), "Calculus Lecture", daysAgo(2)),
                groups.map { it.findViewById<TextView>(R.id.videoSectionTitle)?.text?.toString() ?: it.text(R.id.videoDate) })

        recent[0].performClick()
        // Tapping a row only records the intent for FullscreenVideoActivity with the stream id;
        // the test builds that activity itself from the captured intent.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("comp101-lec-06", intent.getStringExtra("streamId"))
        val player = Robolectric.buildActivity(FullscreenVideoActivity::class.java, intent).setup()
        val exo = player.get().findViewById<PlayerView>(R.id.fullscreenExoPlayer).player!!
        playUntil { exo.playbackState == Player.STATE_READY }
        assertEquals(3000_000L, exo.duration)
        assertTrue(Host.server.log().containsAll(listOf("GET services.example /video/comp101-lec-06/manifest.mpd",
                "GET services.example /video/comp101-lec-06/captions.vtt")))
        player.get().onBackPressed()
        // Back ends the player with result code 1212 and puts the playback position in the result;
        // with no position given it is still 0 here.
        assertEquals(1212, shadowOf(player.get()).resultCode)
        assertEquals(0L, shadowOf(player.get()).resultIntent.getLongExtra("position", -1))
    }

    @Test
    fun videosSaysNoVideosWhenNoEventHasAStream() {
        openVideos("pshah", "staff-pass")
        // The staff timetable request must have been made before the pages can be judged empty.
        Host.idleUntil { Host.server.log().any { it.endsWith("/timetable/staff/pshah") } }
        for (recent in listOf(true, false)) {
            assertTrue(rows(recent, 0).isEmpty())
            Host.idleUntil { page(recent).findViewById<View>(R.id.noVideoText).visibility == View.VISIBLE }
        }
    }

    @Test
    fun leavingThePlayerReleasesIt() {
        // Counts live threads named ExoPlayer:Playback, so a player that is never released shows
        // as one more than before.
        val threads = { Thread.getAllStackTraces().keys.count { it.name == "ExoPlayer:Playback" } }
        val before = threads()
        val intent = Intent(Host.start(), FullscreenVideoActivity::class.java).putExtra("streamId", "math101-lec-03")
        // Runs the whole lifecycle through destroy; the thread count must then fall back to its
        // starting value.
        Robolectric.buildActivity(FullscreenVideoActivity::class.java, intent).setup().pause().stop().destroy()
        Host.idleUntil { threads() == before }
    }

    @Test
    fun playerStartsTwoHundredMillisecondsBeforeTheGivenPositionUnlessThatIsBeforeTheStart() {
        Host.start()
        // Given and expected start positions: 5000 goes back 200 ms to 4800, while 200 and 150 are
        // kept as given.
        for ((given, start) in listOf(5000L to 4800L, 200L to 200L, 150L to 150L)) {
            val intent = Intent(Host.start(), FullscreenVideoActivity::class.java)
                    .putExtra("streamId", "math101-lec-03").putExtra("position", given).putExtra("playing", false)
            val player = Robolectric.buildActivity(FullscreenVideoActivity::class.java, intent).setup()
            val exo = player.get().findViewById<PlayerView>(R.id.fullscreenExoPlayer).player!!
            playUntil { exo.playbackState == Player.STATE_READY }
            assertEquals(start, exo.currentPosition)
            player.get().onBackPressed()
            // Leaving at once reports that same start position in the result.
            assertEquals(start, shadowOf(player.get()).resultIntent.getLongExtra("position", -1))
        }
    }
}
