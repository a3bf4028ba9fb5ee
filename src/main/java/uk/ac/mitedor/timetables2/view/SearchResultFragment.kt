/*
 * Shows timetable events matching the activity's current search term as a list grouped under
 * headings, rebuilt whenever the term changes. onCreate reads the search type, onCreateView builds
 * an adapter around the shared searchResults map, and onActivityCreated runs the first search and
 * observes later terms. searchFor refills that map in place and notifies the adapter, so the
 * adapter must already exist, which the lifecycle order guarantees. In non-video modes, tapping a
 * result passes it to the shared search model and navigates to the detail screen.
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
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.adapters.SearchResultAdapter
import uk.ac.mitedor.timetables2.adapters.VideoResultAdapter
import uk.ac.mitedor.timetables2.model.CalendarViewModel
import uk.ac.mitedor.timetables2.model.SearchResultViewModel
import uk.ac.mitedor.timetables2.model.TimetableItem

/**
 * A simple [Fragment] subclass.
 * Use the [SearchResultFragment.newInstance] factory method to create an instance of this fragment.
 */
class SearchResultFragment : Fragment() {
    private var param1: SearchType? = null
    /**
     * Bundle key under which newInstance stores the search type name and onCreate reads it back.
     */
    private val ARG_PARAM1 = "searchType"
    private val viewModel: CalendarViewModel by activityViewModels()
    private val searchModel: SearchResultViewModel by activityViewModels()

    /**
     * Handed to the adapter in onCreateView; searchFor clears and refills this same instance
     * rather than assigning a new map.
     */
    private val searchResults = HashMap<String, List<TimetableItem>>()

    private lateinit var layout: ViewGroup
    private lateinit var adapter: RecyclerView.Adapter<*>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Defaults to ALL when there are no arguments or the key is missing.
        param1 = SearchType.ALL
        arguments?.let {
           // valueOf needs an exact enum name, so a stored "all" or "Video" would throw
           // IllegalArgumentException.
           param1 = SearchType.valueOf(it.getString(ARG_PARAM1) ?: "ALL")
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A term already set on the activity's model is searched at once.
        viewModel.searchTerm.value?.let {
            searchFor(it)
        }
        // Bound to the view lifecycle, so updates stop once the view is destroyed.
        viewModel.searchTerm.observe(viewLifecycleOwner, Observer(
            fun (newSearchTerm: String) {
                searchFor(newSearchTerm)
            }
        ))
    }

    private fun searchFor(search: String) {
        // Cleared first so groups from the previous term never linger.
        searchResults.clear()
        when (param1) {
            SearchType.ALL -> {
                // Sorting before groupBy keeps each group's list in time order, since groupBy
                // preserves encounter order; if allEvents has no value the map stays empty.
                searchResults.putAll(viewModel.allEvents.value?.filter {
                    it.anyMatch(search.toLowerCase())
                }?.sortedBy {
                    it.date.time
                }?.groupBy {
                    // An event with an empty description is grouped under its name, e.g. "" and
                    // "Lab" gives the heading "Lab".
                    if (it.activityDescription.isEmpty()) {
                        it.activityName
                    } else {
                        it.activityDescription
                    }
                } ?: hashMapOf())
            }
            SearchType.MODULE -> {
                searchResults.putAll(viewModel.allEvents.value?.filter {
                        it.moduleMatch(search.toLowerCase())
                }?.sortedBy {
                    it.date.time
                }?.groupBy {
                    // Groups by module description, falling back to the module id when the
                    // description is empty.
                    if (it.moduleDescription.isNotEmpty()) {
                        it.moduleDescription
                    } else {
                        it.moduleId
                    }
                }
                    ?:
                hashMapOf())

            }
            SearchType.LOCATION -> {
                searchResults.putAll(viewModel.allEvents.value?.filter {
                    // Each event yields one pair per matching location, so an event held in two
                    // matching rooms appears under both room headings.
                    it.locationMatch(search.toLowerCase()).isNotEmpty()
                }?.flatMap { timetableItem ->
                    timetableItem.locationMatch(search).map {
                        Pair(it.locationDesc, timetableItem)
                    }
                }?.sortedBy {
                    it.second.date.time
                }?.groupBy({it.first}, {it.second})?:hashMapOf())
            }
            else -> {
                // Reached for VIDEO: only events with a non-null, non-empty streamId are searched,
                // then grouped like ALL.
                searchResults.putAll(
                    viewModel.allEvents.value?.filter {
                        !it.streamId.isNullOrEmpty()
                    }?.filter {
                        it.anyMatch(search.toLowerCase())
                    }?.sortedBy {
                        it.date.time
                    }?.groupBy {
                        if (it.activityDescription.isEmpty()) {
                            it.activityName
                        } else {
                            it.activityDescription
                        }
                    } ?: hashMapOf())
            }
        }
        // Relies on adapter being initialised by onCreateView; otherwise the lateinit access
        // throws.
        adapter.notifyDataSetChanged()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        layout = inflater.inflate(
            R.layout.fragment_search_result,
            container,
            false
        ) as ViewGroup

        // The video adapter gets no click handler, so only other modes navigate to the detail
        // screen.
        adapter = when(param1) {
            SearchType.VIDEO -> VideoResultAdapter(searchResults)
            else -> SearchResultAdapter(searchResults, viewModel, viewLifecycleOwner)
            { searchResult ->
                searchModel.setItems(searchResult)
                findNavController().navigate(R.id.searchResultDetailFragment)
            }
        }

        layout.findViewById<RecyclerView>(R.id.searchResultsList).adapter = adapter
        layout.findViewById<RecyclerView>(R.id.searchResultsList).layoutManager = LinearLayoutManager(context)

        return layout
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the given search type.
         *
         * @param searchType the search type as a string.
         * @return A new instance of fragment SearchResultFragment.
         */
        @JvmStatic
        fun newInstance(searchType: String) =
            SearchResultFragment().apply {
                arguments = Bundle().apply {
                    // The string must match a SearchType name exactly for onCreate to parse it.
                    putString(ARG_PARAM1, searchType)
                }
            }
    }

    /**
     * These names are what travel through the arguments bundle.
     */
    enum class SearchType {
        ALL, MODULE, LOCATION, VIDEO
    }
}
