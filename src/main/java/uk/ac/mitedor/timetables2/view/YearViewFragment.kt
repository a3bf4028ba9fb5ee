package uk.ac.mitedor.timetables2.view

import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import java.util.Calendar
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.model.CalendarViewModel
import uk.ac.mitedor.timetables2.util.TermDates
import uk.ac.mitedor.timetables2.util.realDayOfWeek
import uk.ac.mitedor.timetables2.util.lastDayOfMonth
import uk.ac.mitedor.timetables2.util.sameDayAs

/**
 * A [Fragment] to show the full university year.
 */
class YearViewFragment : Fragment() {
    /**
     * The view model is scoped to the activity, so a day picked here reaches the month view after
     * popping back.
     */
    private val viewModel: CalendarViewModel by activityViewModels()
    private lateinit var layout: ViewGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        layout = inflater.inflate(R.layout.fragment_year_view, container, false) as ViewGroup
        return layout
    }

    private fun getMonthView(parent: ViewGroup, i: Int): TableLayout {
        return when(i) {
            1 -> parent.findViewById<TableLayout>(R.id.tableLayout1)
            2 -> parent.findViewById<TableLayout>(R.id.tableLayout2)
            3 -> parent.findViewById<TableLayout>(R.id.tableLayout3)
            4 -> parent.findViewById<TableLayout>(R.id.tableLayout4)
            5 -> parent.findViewById<TableLayout>(R.id.tableLayout5)
            6 -> parent.findViewById<TableLayout>(R.id.tableLayout6)
            7 -> parent.findViewById<TableLayout>(R.id.tableLayout7)
            8 -> parent.findViewById<TableLayout>(R.id.tableLayout8)
            9 -> parent.findViewById<TableLayout>(R.id.tableLayout9)
            10 -> parent.findViewById<TableLayout>(R.id.tableLayout10)
            11 -> parent.findViewById<TableLayout>(R.id.tableLayout11)
            else -> parent.findViewById<TableLayout>(R.id.tableLayout12)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d("TIMER", "Calendar onActivityCreated start")

        val activity = this.activity as AppCompatActivity
        activity.supportActionBar?.let { bar ->
            val currentDate = Calendar.getInstance()
            val currentMonth = currentDate.get(Calendar.MONTH)
            // Calendar months are 0-based, so September to December keep this year. For example,
            // March 2024 gives the title "2023 / 2024".
            val currentYear = if (currentMonth > Calendar.AUGUST) {
                currentDate.get(Calendar.YEAR)
            } else {
                currentDate.get(Calendar.YEAR) - 1
            }
            bar.title = "$currentYear / ${currentYear + 1}"
        }

        // Every emission of term dates reruns populate.
        viewModel.termDatesRaw.observe(viewLifecycleOwner, Observer { rawData ->
            populate(TermDates(rawData))
        })
    }

    /**
     * Populate the calendar with the ranges.
     *
     * @param dates The term dates to highlight.
     */
    fun populate(dates: TermDates) {
        val today = Calendar.getInstance()
        val d = Calendar.getInstance()

        Log.d("YEAR", "Current date is ${d.time}")
        val month = d.get(Calendar.MONTH)
        // Jan to Aug are 0 to 7, so those months roll back to the September of the previous year.
        if (month < Calendar.SEPTEMBER) {  // Start at last September
            d.add(Calendar.YEAR, -1)
        }
        d.set(Calendar.MONTH, Calendar.SEPTEMBER)
        d.set(Calendar.DAY_OF_MONTH, 1)

        // The twelve tables are filled in order from September to August. After each pass, d sits
        // on the 1st of the next month.
        for (x in 1..12) {
            val month = getMonthView(layout, x)
            // A repeated populate draws the month afresh rather than after its earlier rows.
            month.removeAllViews()
            // The click listener reads this value back as a Long, the time of the 1st of the
            // month.
            month.tag = d.timeInMillis

            month.setOnClickListener {
                // Go back to Month View and show this month
                val d2 = Calendar.getInstance()
                d2.setTimeInMillis(month.tag as Long)
                Log.d("YEAR", "Clicked on table for month ${d2.time}")
                viewModel.selectDay(d2)
                // The day is selected before popping, so the month view opens on it.
                findNavController().popBackStack()
            }

            // Now fill in all the days
            val row = TableRow(context)

            val tv = TextView(context).apply {
                text = monthName(d.get(Calendar.MONTH))
                typeface = Typeface.create(null as String?, Typeface.BOLD)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.year_view_month_title_height))
            }
            row.addView(tv)
            // TableRow only creates the layout params during addView, so addView must come before
            // this cast. The same applies to every cell below.
            tv.layoutParams = (tv.layoutParams as TableRow.LayoutParams).apply {
                span = 10
                weight = 1f
            }
            month.addView(row)

            var currentTableRow: TableRow? = null
            val monthForTableCreation = d.get(Calendar.MONTH)
            currentTableRow = TableRow(context)
            d.realDayOfWeek
            // Number of empty cells before the 1st, with weeks starting on Monday
            var startDay = d.get(Calendar.DAY_OF_WEEK) - 2
            if (startDay < 0) {
                startDay = 6
            }
            Log.d("TABLE", "For month ${monthName(d.get(Calendar.MONTH))} - $startDay - ${d.get(Calendar.DAY_OF_WEEK)} (${d.time})")
            if (1 <= startDay) {
                for (y in 1..startDay) {
                    val tv = TextView(context).apply {
                        setTextSize(8f)
                    }
                    currentTableRow?.addView(tv)
                    tv.layoutParams = (tv.layoutParams as TableRow.LayoutParams).apply {
                        weight = 1f / 7f
                    }
                }
            }

            // The loop stops once d crosses into the next month, leaving d on the 1st of that
            // month.
            while (monthForTableCreation == d.get(Calendar.MONTH)) {
                val day = TextView(context).apply {
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 7f)
                    text = d.get(Calendar.DAY_OF_MONTH).toString()
                    gravity = Gravity.CENTER
                }
                currentTableRow?.addView(day)
                day.layoutParams = (day.layoutParams as TableRow.LayoutParams).apply {
                    weight = 1f / 7f
                    height = resources.getDimension(R.dimen.year_view_day_height).toInt()
                }

                if (dates.isTeaching(d)) {
                    // Rows run Monday to Sunday, so a band starts on a Monday or the 1st and ends
                    // on a Sunday or the month's last day. The single-day cases are tested first,
                    // because the plain start or end tests would otherwise match them.
                    day.setTextColor(ContextCompat.getColor(requireContext(), R.color.stay_black))

                    if (d.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY && d.get(Calendar.DAY_OF_MONTH) == 1) {
                        // Sunday falling on the 1st of the month
                        day.setBackgroundResource(R.drawable.term_date_bg_startandend)
                    } else if (d.lastDayOfMonth() && d.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                        // Monday falling on the last day of the month
                        day.setBackgroundResource(R.drawable.term_date_bg_startandend)
                    } else if (d.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY || d.get(Calendar.DAY_OF_MONTH) == 1) {
                        // "Start" date if a Monday or 1st of month
                        day.setBackgroundResource(R.drawable.term_date_bg_start)
                    } else if (d.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || d.lastDayOfMonth()) {
                        // "End" date if a Sunday or final day of month
                        day.setBackgroundResource(R.drawable.term_date_bg_end)
                    } else {
                        day.setBackgroundResource(R.drawable.term_date_bg_mid)
                    }
                } else {
                    day.setBackgroundResource(R.drawable.term_date_bg_none)
                }

                // If this is today then highlight it
                if (d.sameDayAs(today)) {
                    // This runs after the term colouring, so today's white text overrides the
                    // black used for teaching days.
                    day.isSelected = true
                    day.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
                }

                // If this is a Sunday then add the current row to the table and
                // start a new row for the next week
                if (d.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                    // Sunday closes the week. The row is added to the table, and later days go
                    // into a fresh row.
                    currentTableRow?.let { tableRow ->
                        tableRow.gravity = Gravity.CENTER_VERTICAL
                        month.addView(tableRow)
                        tableRow.layoutParams as TableLayout.LayoutParams
                    }
                    currentTableRow?.postInvalidate()
                    month.postInvalidate()

                    currentTableRow = TableRow(context)
                }
                d.add(Calendar.DAY_OF_YEAR, 1) // Move on to next date
            }

            // At the end of this month add an "empty" TextView to the current
            // (last) row so that it displays to the end of the week. Move the date
            // back one, then get the day of the week ready to go.
            // e.g., If the last date is a Saturday, then we're missing Sunday so
            // add one to the row to hold this missing day.
            d.add(Calendar.DAY_OF_YEAR, -1)
            // If the month ended on a Sunday, its row was already added inside the loop. Otherwise
            // the row is padded to seven cells and added here. For example, a month ending on a
            // Wednesday gets 4 blanks.
            if (d.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
                val missingDays = when(d.get(Calendar.DAY_OF_WEEK)) {
                    Calendar.MONDAY -> 6
                    Calendar.TUESDAY -> 5
                    Calendar.WEDNESDAY -> 4
                    Calendar.THURSDAY -> 3
                    Calendar.FRIDAY -> 2
                    Calendar.SATURDAY -> 1
                    else -> 0
                }

                if (1 <= missingDays) {
                    for (y in 1..missingDays) {
                        val tv = TextView(context).apply {
                            setTextSize(8f)
                        }
                        currentTableRow?.addView(tv)
                        tv.layoutParams = (tv.layoutParams as TableRow.LayoutParams).apply {
                            weight = 1f / 7f
                        }
                    }
                }
                month.addView(currentTableRow)
            }

            // Finally, move on one day (so it's the start of the next month
            // as that's what the while loop is looking for).
            d.add(Calendar.DAY_OF_YEAR, 1)
        }
    }

    /**
     * This takes a 0-based Calendar.MONTH value. Any value outside 0 to 10 maps to December.
     */
    private fun monthName(month: Int) = when(month) {
        0 -> "January"
        1 -> "February"
        2 -> "March"
        3 -> "April"
        4 -> "May"
        5 -> "June"
        6 -> "July"
        7 -> "August"
        8 -> "September"
        9 -> "October"
        10 -> "November"
        else -> "December"
    }

    companion object {
        /**
         * Use this factory method to create a new instance of this fragment.
         *
         * @return A new instance of fragment YearViewFragment.
         */
        @JvmStatic
        fun newInstance(): YearViewFragment {
            return YearViewFragment()
        }
    }
}
