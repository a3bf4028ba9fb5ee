/*
 * Shows the academic year label and one row per term-date span. The year is computed from the
 * current month, with September as the start of the year. The rows come from the activity-scoped
 * CalendarViewModel: each value of termDatesRaw is parsed by TermDates into name/range pairs, each
 * pair is inflated into a term_date_info row, and the rows are appended to termDatesLayout,
 * followed by a trailing spacer.
 */
package uk.ac.mitedor.timetables2.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import java.util.Calendar
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.model.CalendarViewModel
import uk.ac.mitedor.timetables2.util.TermDates

/**
 * A [Fragment] that lists the term dates of the current academic year.
 */
class TermDatesFragment : Fragment() {
    /**
     * activityViewModels shares one CalendarViewModel with the host activity and its other
     * fragments, so term dates loaded elsewhere are seen here.
     */
    private val viewModel: CalendarViewModel by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val parentView = inflater.inflate(R.layout.fragment_term_dates, container, false) as ViewGroup

        val date = Calendar.getInstance()
        // If the current month is before September
        if (date.get(Calendar.MONTH) < Calendar.SEPTEMBER) {
            date.add(Calendar.YEAR, -1)
        }

        parentView.findViewById<TextView>(R.id.termPeriod).text =
                "${date.get(Calendar.YEAR)} / ${date.get(Calendar.YEAR) + 1}"

        // Tied to viewLifecycleOwner, so the callback runs only while the view exists, which makes
        // the requireView calls inside it valid.
        viewModel.termDatesRaw.observe(viewLifecycleOwner) {
            val dates = TermDates(it).getSpans()
            dates.forEach { date ->
                val dateView =
                        inflater.inflate(
                                R.layout.term_date_info,
                                requireView().findViewById<LinearLayout>(R.id.termDatesLayout),
                                false
                        ) as ViewGroup
                dateView.findViewById<TextView>(R.id.dateName).text = date.first
                dateView.findViewById<TextView>(R.id.dateRange).text = date.second
                val layout = requireView().findViewById<LinearLayout>(R.id.termDatesLayout)
                layout.addView(dateView)
            }
            // The spacer's height is set after addView because the LinearLayout supplies its
            // layout params there; 28 is in dp, so at density 2.0 the height is 56 px.
            val space = Space(requireContext())
            requireView().findViewById<LinearLayout>(R.id.termDatesLayout).addView(space)
            space.layoutParams.height = (28 * resources.displayMetrics.density).toInt()
        }

        return parentView
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment TermDatesFragment.
         */
        @JvmStatic
        fun newInstance() = TermDatesFragment()
    }
}
