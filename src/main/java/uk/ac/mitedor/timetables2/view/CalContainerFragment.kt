/*
 * Shows the calendar header, which holds the selected day and its term week name, and reacts to
 * three LiveData values on the activity-scoped CalendarViewModel. Both termDatesRaw and
 * selectedDay recompute the week text, and each one reads the other's current value, so the label
 * appears whichever value arrives first. calendarVisibility animates the calendar and header views
 * in or out through a ConstraintSet. While the calendar is GONE, the date goes to the action bar
 * title instead. Observers are tied to viewLifecycleOwner, so they stop when the view is
 * destroyed.
 */
package uk.ac.mitedor.timetables2.view

import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.transition.TransitionManager
import java.text.DateFormat
import java.util.Calendar
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.model.CalendarViewModel
import uk.ac.mitedor.timetables2.util.TermDates

/**
 * A simple [Fragment] subclass.
 * Use the [CalContainerFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class CalContainerFragment : Fragment() {
    /**
     * The view model is scoped to the host activity, so a day chosen or a visibility toggled in
     * another fragment reaches these observers.
     */
    private val viewModel: CalendarViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_cal_container, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // If no day has been selected yet, the week name is computed for today from
        // Calendar.getInstance().
        viewModel.termDatesRaw.observe(viewLifecycleOwner, { dates ->
            view!!.findViewById<TextView>(R.id.weekText)?.apply {
                val datesObj = TermDates(dates)
                text = datesObj.weekName(viewModel.selectedDay.value ?: Calendar.getInstance())
            }
        })

        viewModel.selectedDay.observe(viewLifecycleOwner, { calendar ->
            if (viewModel.calendarVisibility.value == View.GONE ||
                    view!!.findViewById<TextView>(R.id.dateText) == null) {
                // calendar hidden or no date text - show the date in the action bar title instead
                (activity as AppCompatActivity?)?.supportActionBar?.title =
                    DateFormat.getDateInstance(DateFormat.LONG).format(calendar.time)
            }
            // The header date is updated even when the calendar is hidden, and the ?. call does
            // nothing in layouts without dateText.
            view!!.findViewById<TextView>(R.id.dateText)?.text =
                uk.ac.mitedor.timetables2.util.DateFormat.dayDateMonthYear(calendar)

            view!!.findViewById<TextView>(R.id.weekText)?.apply {
                // Until the term dates load this passes an empty list, and TermDates alone decides
                // the week name in that case.
                val dates = TermDates(viewModel.termDatesRaw.value ?: emptyList())
                text = dates.weekName(calendar)
            }
        })

        viewModel.calendarVisibility.observe(viewLifecycleOwner, {
            val container = view!!.findViewById<ConstraintLayout>(R.id.calContainerRoot)
            // The transition has to begin before the new constraints are applied, otherwise the
            // visibility change happens instantly without animation.
            TransitionManager.beginDelayedTransition(container)
            val constSet = ConstraintSet()
            // Cloning the live constraints keeps every other view's position as it is, so only the
            // four visibilities below change.
            constSet.clone(view!!.findViewById<ConstraintLayout>(R.id.calContainerRoot))
            constSet.setVisibility(R.id.fragment, it)
            constSet.setVisibility(R.id.dateText, it)
            constSet.setVisibility(R.id.weekText, it)
            constSet.setVisibility(R.id.dateBg, it)
            constSet.applyTo(view!!.findViewById<ConstraintLayout>(R.id.calContainerRoot))
        })
        Log.d("TIMER", "CalContainer onActivityCreated end")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Postpone the enter transition and start it shortly afterwards.
        postponeEnterTransition()
        // The Handler runs on the main thread's looper, so the postponed enter transition starts
        // about 10 ms after the view is created.
        Handler().postDelayed({
            startPostponedEnterTransition()
        }, 10)
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * newInstance takes no arguments and sets none, so it behaves the same as calling the
     * constructor.
     */
    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment CalContainerFragment.
         */
        @JvmStatic
        fun newInstance() =
            CalContainerFragment()

    }
}
