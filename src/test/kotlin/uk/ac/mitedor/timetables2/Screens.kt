package uk.ac.mitedor.timetables2

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.RecyclerView
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Launches MainActivity signed in as the sample student and waits until the downloaded timetable is in Room. */
fun launchMain(): ActivityController<MainActivity> {
    signIn(Host.start())
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    Host.idleUntil { controller.get().calViewModel.allEvents.value?.isNotEmpty() == true }
    return controller
}

/** The fragment the navigation graph shows now. */
fun MainActivity.shown(): Fragment =
    (supportFragmentManager.findFragmentById(R.id.fragment3) as NavHostFragment).childFragmentManager.fragments.last()

/** The rows a recycler view has laid out. */
fun RecyclerView.rows(): List<View> = (0 until childCount).map { getChildAt(it) }

fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** Every view under this group, depth first. */
fun ViewGroup.allViews(): List<View> = (0 until childCount).flatMap { i ->
    getChildAt(i).let { listOf(it) + ((it as? ViewGroup)?.allViews() ?: emptyList()) }
}

/** Like Host.idleUntil, but lets the main looper's clock run on too, so animation frames and delays come. */
fun settle(done: () -> Boolean) = Host.idleUntil {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    done()
}
