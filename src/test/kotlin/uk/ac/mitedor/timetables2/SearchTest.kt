package uk.ac.mitedor.timetables2

import android.app.SearchManager
import android.content.Intent
import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import android.widget.AutoCompleteTextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uk.ac.mitedor.timetables2.util.DateFormat
import uk.ac.mitedor.timetables2.view.SearchResultFragment

/** J5: the action-bar search, its four tabs, a group's events, an event's details; the ACTION_SEARCH intent. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class SearchTest {

    /** The rows of the tab of the given type. */
    private fun MainActivity.tab(type: String): RecyclerView {
        val search = shown()
        val page = search.childFragmentManager.fragments.first { it.arguments?.getString("searchType") == type }
        return page.requireView() as RecyclerView
    }

    private fun MainActivity.titles(type: String) = tab(type).rows().map { it.text(R.id.searchTitle) }

    @Test
    fun typingSearchesTabsGroupsAndOpensEvent() {
        val controller = launchMain()
        val activity = controller.get()
        val nav = activity.findNavController(R.id.fragment3)
        settle { runCatching { activity.searchView }.isSuccess }

        // Typing as on the keyboard, capital first, into the action bar's search view.
        activity.searchView.isIconified = false
        val plate = activity.searchView.findViewById<AutoCompleteTextView>(
            activity.resources.getIdentifier("android:id/search_src_text", null, null))
        "Program".forEach { plate.append(it.toString()) }
        settle { nav.currentDestination?.id == R.id.searchFragment && activity.titles("ALL").isNotEmpty() }

        val tabs = activity.findViewById<TabLayout>(R.id.searchTabs)
        assertEquals(listOf("All", "Module", "Location", "Video"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(listOf("Introduction to Programming Lecture"), activity.titles("ALL"))
        assertEquals(listOf("Introduction to Programming"), activity.titles("MODULE"))
        // The typed term is highlighted in bold where it falls in the group's name.
        val title = activity.tab("ALL").rows()[0].findViewById<android.widget.TextView>(R.id.searchTitle).text as Spanned
        val bold = title.getSpans(0, title.length, StyleSpan::class.java).single { it.style == Typeface.BOLD }
        assertEquals("Program", title.subSequence(title.getSpanStart(bold), title.getSpanEnd(bold)).toString())
        tabs.getTabAt(2)!!.select()
        settle { runCatching { activity.tab("LOCATION") }.isSuccess }
        assertEquals(emptyList<String>(), activity.titles("LOCATION"))
        // The video tab lists the recorded lectures under their group heading.
        tabs.getTabAt(3)!!.select()
        settle { activity.tab("VIDEO").childCount == 3 }
        assertEquals("Introduction to Programming Lecture", activity.tab("VIDEO").rows()[0].text(R.id.videoSectionTitle))

        // A location term fills the location tab, one group per matching room.
        plate.setText("lab")
        settle { activity.titles("LOCATION") == listOf("Engineering Building - Lab 2") }

        // A group opens its events, newest first with their dates.
        plate.setText("Program")
        tabs.getTabAt(0)!!.select()
        settle { activity.titles("ALL").size == 1 }
        activity.tab("ALL").rows()[0].performClick()
        settle { nav.currentDestination?.id == R.id.searchResultDetailFragment }
        val events = { desc: String -> activity.calViewModel.allEvents.value!!.filter { it.activityDescription == desc }.sortedByDescending { it.date.time } }
        val items = events("Introduction to Programming Lecture")
        val list = { activity.shown().requireView() as RecyclerView }
        settle { list().childCount == items.size }
        assertEquals(items.map { DateFormat.dayDateMonthYear(it.date) }, list().rows().map { it.text(R.id.dateText) })

        // An ACTION_SEARCH intent opens the search screen too and titles the bar with the query.
        controller.newIntent(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Calculus"))
        settle { nav.currentDestination?.id == R.id.searchFragment && activity.titles("ALL").isNotEmpty() }
        assertEquals("Search for Calculus", activity.supportActionBar!!.title)
        assertEquals(listOf("Calculus Lecture", "Calculus Seminar"), activity.titles("ALL"))

        // An event of a group opens its details.
        activity.tab("ALL").rows()[0].performClick()
        settle { nav.currentDestination?.id == R.id.searchResultDetailFragment && list().childCount == 1 }
        list().rows()[0].performClick()
        assertEquals(R.id.viewEventFragment, nav.currentDestination?.id)
        settle { activity.calViewModel.selectedItem.value == events("Calculus Lecture").single() }
    }
}
