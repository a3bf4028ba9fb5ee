/*
 * Lists search results from the activity-wide SearchResultViewModel in a RecyclerView, newest
 * first, and routes a tapped result into the shared CalendarViewModel selection. Each results
 * update refills a local list and refreshes the adapter. A tap selects the item and navigates to
 * the event view only when the isTablet resource is false.
 */
package uk.ac.mitedor.timetables2.view

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.adapters.EventListAdapter
import uk.ac.mitedor.timetables2.model.CalendarViewModel
import uk.ac.mitedor.timetables2.model.SearchResultViewModel
import uk.ac.mitedor.timetables2.model.TimetableItem

/**
 * A simple [Fragment] subclass.
 * Use the [SearchResultDetailFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class SearchResultDetailFragment : Fragment() {
    private lateinit var root: ViewGroup
    private lateinit var adapter: EventListAdapter

    private val searchModel: SearchResultViewModel by activityViewModels()
    private val calViewModel: CalendarViewModel by activityViewModels()

    /**
     * The list is given to the adapter once at creation, and afterwards the observer only refills
     * it in place and never replaces it.
     */
    private val items = ArrayList<TimetableItem>(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_search_result_detail, container, false) as ViewGroup

        val ctx = requireContext()

        adapter = EventListAdapter(ctx,
                items,
                showDates = true) { item, sharedItems ->
                    calViewModel.selectItem(item)

                    // When isTablet is true, the tap only updates the shared selection and no
                    // navigation happens here.
                    if (resources.getBoolean(R.bool.isTablet).not()) {
                        findNavController().navigate(R.id.action_to_viewEventFragment)
                    }
                }

        // The observer is tied to the view lifecycle, so it is dropped with the view and added
        // again on the next onCreateView, when LiveData delivers the current results at once.
        searchModel.items.observe(viewLifecycleOwner, Observer {
            items.clear()
            // Results are sorted by timestamp, largest first, so results at 100 and 200 become
            // 200, 100. The sort is stable, so equal timestamps keep their incoming order.
            items.addAll(it.sortedByDescending { item -> item.date.time })

            Log.d("ITEMS", "Search result view model has ${it.size} items" )

            adapter.notifyDataSetChanged()
        })

        root.findViewById<RecyclerView>(R.id.itemResult).adapter = adapter
        root.findViewById<RecyclerView>(R.id.itemResult).layoutManager = LinearLayoutManager(requireContext())

        return root
    }

    companion object {
        @JvmStatic
        fun newInstance() = SearchResultDetailFragment()
    }
}
