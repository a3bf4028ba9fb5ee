/*
 * Shows timetable items that have a stream id as a video list, in one of two modes set by the
 * "recent" argument that onCreate reads. In recent mode the items go newest first into a flat list
 * behind adapter. Otherwise they are grouped by description, or by activity name when the
 * description is empty, into map behind complexAdapter. onCreateView attaches the adapter that
 * matches the mode. onActivityCreated observes the activity-scoped CalendarViewModel, refills the
 * backing collection in place on each emission and then notifies the adapter; the "no video" text
 * shows whenever that collection ends up empty.
 */
package uk.ac.mitedor.timetables2.view

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.adapters.ExpandableVideoListAdapter
import uk.ac.mitedor.timetables2.adapters.VideoResultAdapter
import uk.ac.mitedor.timetables2.model.CalendarViewModel
import uk.ac.mitedor.timetables2.model.TimetableItem

class VideoResultFragment : Fragment() {

    /**
     * Bundle key under which newInstance stores the mode and from which onCreate reads it back.
     */
    private val ARG_PARAM1 = "recent"

    /**
     * Defaults to true, so a fragment created without arguments uses the flat, recent-first mode.
     */
    private var showRecent = true
    private val list = ArrayList<TimetableItem>()
    /**
     * The shown code only clears and refills this map in place, never reassigning it, before it
     * notifies complexAdapter.
     */
    private var map = HashMap<String, List<TimetableItem>>()

    private val complexAdapter = VideoResultAdapter(map)

    private val adapter = VideoResultAdapter(list)

    private val expandableList = ArrayList<Pair<String, List<TimetableItem>>>()
    private val expandableAdapter = ExpandableVideoListAdapter(expandableList)


    /**
     * Scoped to the host activity, so this fragment observes the same allEvents as other fragments
     * that use activityViewModels.
     */
    private val viewModel: CalendarViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onCreate runs before onCreateView, so the mode is settled before onCreateView picks an
        // adapter.
        arguments?.let {
            showRecent = it.getBoolean(ARG_PARAM1)
        }

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Tied to viewLifecycleOwner, so the observer stops when the view is destroyed; each
        // emission rebuilds the data from scratch rather than merging.
        viewModel.allEvents.observe(viewLifecycleOwner){
            if (showRecent) {
                list.clear()
                Log.d("STREAM", "Items: ${it.size}")
                it.forEach{
                    Log.d("STREAM", it.streamId.toString())
                }
                // Drops items whose streamId is null or empty, then sorts by date ascending and
                // reverses, so dates 1, 3, 2 become 3, 2, 1.
                list.addAll(it.filter { it.streamId.isNullOrEmpty().not() }.sortedBy { it.date }.reversed())
                if (list.isEmpty()) {
                    // requireView is usable here because the observer only fires while the view
                    // lifecycle is active.
                    requireView().findViewById<TextView>(R.id.noVideoText).visibility = View.VISIBLE
                } else requireView().findViewById<TextView>(R.id.noVideoText).visibility = View.GONE
                adapter.notifyDataSetChanged()
            } else {
                expandableList.clear()
                // Uses the same filter and newest-first order as the recent branch, so each group
                // below keeps its items newest first.
                val sortedList = it.filter { it.streamId.isNullOrEmpty().not() }.sortedBy { it.date }.reversed()
                // Group by description, falling back to the activity name when there is none
                val map = mutableMapOf<String, MutableList<TimetableItem>>()
                sortedList.forEach {
                    // An item with description "" and activity name "Lab" is filed under "Lab".
                    val activityDescription =
                        if (it.activityDescription.isNotEmpty()) it.activityDescription else it.activityName
                    val existingList = map[activityDescription]
                    // The first item for a key starts a new list and later items are appended,
                    // which keeps the sorted order within the group.
                    if (existingList == null) map[activityDescription] =
                        mutableListOf(it) else existingList.add(it)
                }
                val sortedMap = map.toSortedMap()
                // The local map shadows the field, so the field has to be reached through
                // this.map.
                this.map.clear()
                this.map.putAll(sortedMap)
                if (this.map.isEmpty()) {
                    requireView().findViewById<TextView>(R.id.noVideoText).visibility = View.VISIBLE
                } else requireView().findViewById<TextView>(R.id.noVideoText).visibility = View.GONE
                complexAdapter.notifyDataSetChanged()
            }
        }

    }


    /**
     * Both modes inflate the same layout and differ only in which adapter the RecyclerView gets.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (showRecent) {
            val view = inflater.inflate(R.layout.fragment_video_result, container, false)
            view.findViewById<RecyclerView>(R.id.videoList).adapter = adapter
            view.findViewById<RecyclerView>(R.id.videoList).layoutManager = LinearLayoutManager(requireContext())


            return view
        } else {



            val view = inflater.inflate(R.layout.fragment_video_result, container, false)

            view.findViewById<RecyclerView>(R.id.videoList).adapter = complexAdapter
            view.findViewById<RecyclerView>(R.id.videoList).layoutManager = LinearLayoutManager(requireContext())

            return view
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(listByRecent: Boolean) =
            VideoResultFragment().apply {
                arguments = Bundle().apply {
                    putBoolean(ARG_PARAM1, listByRecent)
                }
            }
    }
}
