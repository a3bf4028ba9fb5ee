/*
 * Shows the search tabs, a ViewPager filled by SearchPagerAdapter and linked to a TabLayout, and
 * opens the event view when the activity-wide CalendarViewModel's selection changes. The selection
 * held when the view is created is stored as a baseline, and each later update is compared against
 * it.
 */
package uk.ac.mitedor.timetables2.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.adapters.SearchPagerAdapter
import uk.ac.mitedor.timetables2.model.CalendarViewModel
import uk.ac.mitedor.timetables2.model.TimetableItem

/**
 * Host for the search tabs
 */
class SearchFragment : Fragment() {
    private lateinit var pager: ViewPager
    private lateinit var adapter: SearchPagerAdapter

    /**
     * This model is scoped to the activity, so a selection made through the same model in another
     * fragment, such as the search result list, reaches the observer below.
     */
    private val viewModel: CalendarViewModel by activityViewModels()

    private var initialItem: TimetableItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_search, container, false)

        pager = root.findViewById(R.id.searchPager)

        adapter = SearchPagerAdapter(childFragmentManager)

        pager.adapter = adapter

        val tabs = root.findViewById<TabLayout>(R.id.searchTabs)
        tabs.setupWithViewPager(pager)

        // The selection is read before observing because LiveData delivers its current value to a
        // new observer at once. Without this baseline, an existing selection would navigate as
        // soon as the screen opened.
        initialItem = viewModel.selectedItem.value

        // Only navigate once the selection differs from the one present when the view was created
        viewModel.selectedItem.observe(viewLifecycleOwner, Observer { item ->
            if (item != initialItem) {
                findNavController().navigate(R.id.action_to_viewEventFragment)
            }
        })

        return root
    }

    companion object {
        @JvmStatic
        fun newInstance() = SearchFragment()
    }
}
