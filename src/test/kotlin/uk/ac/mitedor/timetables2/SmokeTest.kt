package uk.ac.mitedor.timetables2

import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun launches() {
        val app = Host.start()
        signIn(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.idleUntil { (activity.findViewById<RecyclerView>(R.id.eventListRecyclerView)?.adapter?.itemCount ?: 0) > 0 }
        assertNotNull(activity.findViewById(R.id.calView))
    }
}
