/*
 * Shows one day's timetable items as a scrolling list and opens a tapped item through navigation
 * with shared-element transitions. newInstance stores the day as epoch milliseconds in the
 * arguments, and onCreate reads it back. onViewCreated postpones the enter transition.
 * onActivityCreated then builds the adapter over the items list and subscribes to the
 * activity-scoped DayViewModel. Each list it emits replaces items, refreshes the adapter and
 * starts the postponed transition.
 */
package uk.ac.mitedor.timetables2.view

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.navigation.fragment.FragmentNavigatorExtras
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import java.util.Date
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.adapters.EventListAdapter
import uk.ac.mitedor.timetables2.factory.TooltipViewModelFactory
import uk.ac.mitedor.timetables2.model.CalendarViewModel
import uk.ac.mitedor.timetables2.model.DayViewModel
import uk.ac.mitedor.timetables2.model.TimetableItem
import uk.ac.mitedor.timetables2.model.TooltipViewModel

// the fragment initialization parameters, e.g. EventListFragment.newInstance(date)
private const val ARG_PARAM1 = "date"

/**
 * A simple [Fragment] subclass implementing list of events for day.
 * Use the [EventListFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class EventListFragment : Fragment() {

    private lateinit var layout: ViewGroup
    /**
     * Epoch milliseconds of the day shown; it stays zero until onCreate sets it.
     */
    private var time: Long = 0
    private lateinit var viewModel: DayViewModel

    private val calViewModel: CalendarViewModel by activityViewModels()
    /**
     * The factory needs a Context, and the lazy delegate only runs on first access, which comes
     * when the adapter is built in onActivityCreated.
     */
    private val tooltipViewModel: TooltipViewModel by activityViewModels { TooltipViewModelFactory(requireContext()) }
    /**
     * The adapter holds this same list instance, so updates clear and refill it in place;
     * assigning a new list would leave the adapter showing stale rows.
     */
    private val items: MutableList<TimetableItem> = mutableListOf<TimetableItem>()
    private lateinit var adapter: EventListAdapter

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param date Date to be shown on this dayInstant
         * @return A new instance of fragment EventListFragment.
         */
        @JvmStatic
        fun newInstance(date: Date) =
            EventListFragment().apply {
                arguments = Bundle().apply {
                    putLong(ARG_PARAM1, date.time)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments, the fragment falls back to the current moment.
        val instance = Calendar.getInstance()
        time = instance.timeInMillis

        arguments?.let {
            time = it.getLong(ARG_PARAM1)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        layout = inflater.inflate(R.layout.fragment_event_list, container, false) as ViewGroup
        return layout
    }

    override fun onResume() {
        Log.d("ELF", "Being resumed for ${Date(time)}")
        // The adapter is lateinit, and it is assigned in onActivityCreated, which runs before
        // onResume.
        adapter.notifyDataSetChanged()
        super.onResume()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        view!!.findViewById<RecyclerView>(R.id.eventListRecyclerView)
            .apply {
                layoutManager = LinearLayoutManager(this@EventListFragment.context)
            }
        // The tap handler records the item in the activity-scoped CalendarViewModel first. On
        // tablets it stops there, because navigation only happens when isTablet is false.
        adapter = EventListAdapter(
            requireActivity(),
            items,
            tooltipViewModel,
            handler = { item, sharedElements ->
                calViewModel.selectItem(item)
                val sharedElementsWithDate = sharedElements.toMutableList<Pair<View, String>>()
                activity?.findViewById<TextView>(R.id.dateText)?.let {
                    // If the activity shows a date header, that header joins the transition under
                    // the name "dateText", next to the views supplied by the adapter.
                    sharedElementsWithDate.add(Pair<View, String>(it, "dateText"))
                }
                Log.d("TRANSITION", "Transition items: ${sharedElementsWithDate.map { it.second }}")
                val extras = FragmentNavigatorExtras(*sharedElementsWithDate.toTypedArray())
                if (!resources.getBoolean(R.bool.isTablet))

                    findNavController().navigate(R.id.action_to_viewEventFragment, null, null, extras)
            }
        )
        view!!.findViewById<RecyclerView>(R.id.eventListRecyclerView).adapter = adapter

        viewModel = ViewModelProviders.of(activity as AppCompatActivity).get<DayViewModel>(DayViewModel::class.java)
        // Observing with viewLifecycleOwner ends the subscription when the view is destroyed, even
        // if the fragment itself survives.
        viewModel.getDay(Date(time)).observe(viewLifecycleOwner, Observer { list ->
            Log.d("ELF", "Got ${list.size} events, $list for day ${Date(time)}")
            items.clear()
            items.addAll(list)
            adapter.notifyDataSetChanged()
            // Every emission calls this, so the postponement set up in onViewCreated ends once the
            // first data arrives.
            startPostponedEnterTransition()
        })

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The enter transition waits until the list has content, so shared elements can match the
        // rows the adapter shows.
        postponeEnterTransition()
        super.onViewCreated(view, savedInstanceState)
    }
}
