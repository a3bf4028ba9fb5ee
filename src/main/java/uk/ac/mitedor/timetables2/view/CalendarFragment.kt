/*
 * Shows a month calendar limited to the current academic year and marks days that have events with
 * dot decorators, using the CalendarViewModel shared with the activity. onCreateView inflates the
 * layout and hides the calendar's top bar. onActivityCreated then sets the date range, rebuilds
 * decorators whenever allEvents emits, and pushes month changes and tapped days into the view
 * model. It also observes selectedDay to move the widget to the chosen day. The "showMultiDots"
 * preference, read once per view creation, chooses between dots grouped by event count and one dot
 * per event day.
 */
package uk.ac.mitedor.timetables2.view

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.MaterialCalendarView
import java.util.Calendar
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.model.CalendarViewModel
import uk.ac.mitedor.timetables2.model.MultiDotCalendarDecorator
import uk.ac.mitedor.timetables2.util.setStartOfDay

class CalendarFragment : Fragment() {


    /**
     * activityViewModels gives the activity's instance, so selectedDay and selectedMonth outlive
     * this fragment and are shared with the activity's other fragments.
     */
    private val viewModel: CalendarViewModel by activityViewModels()

    /**
     * Refreshed from the "singleDot" preference on every resume, defaulting to true.
     */
    private var singleDot = false

    companion object {
        /**
         * Takes no arguments; all state comes from the shared view model and preferences.
         */
        fun newInstance() = CalendarFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        Log.d("TIMER", "Calendar onCreateView start")
        val view = inflater.inflate(R.layout.calendar_fragment, container, false)

        val calView = view.findViewById<MaterialCalendarView>(R.id.calView)
        // The title bar is hidden, so month navigation reaches the app only through the
        // month-changed listener set in onActivityCreated.
        calView.setTopbarVisible(false)
        Log.d("TIMER", "Calendar onCreateView end")
        return view


    }


    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d("TIMER", "Calendar onActivityCreated start")
        // Finds the first day of the academic year's start. Setting the day to 1 first keeps the
        // date valid once the month becomes September. Example: in March 2025 the month is before
        // September, so the year drops to 2024 and the result is 1 September 2024; in October 2025
        // it stays 2025.
        val cal = Calendar.getInstance().apply {
            set(Calendar.DAY_OF_MONTH, 1)
            if (get(Calendar.MONTH) < Calendar.SEPTEMBER) {
                add(Calendar.YEAR, -1)
            }
            set(Calendar.MONTH, Calendar.SEPTEMBER)
        }

        val sp =
            PreferenceManager.getDefaultSharedPreferences(requireContext())
        // Read only here, so a change to this preference applies when the view is next created.
        val useMultiDots = sp.getBoolean("showMultiDots", false)

        // set range from September 1 of the academic year to August 31 of the next year
        requireView().findViewById<MaterialCalendarView>(R.id.calView).state().edit()
            .setMinimumDate(CalendarDay.from(cal.get(Calendar.YEAR), 9, 1))
            .setMaximumDate(CalendarDay.from(cal.get(Calendar.YEAR) + 1, 8, 31))
            .commit()

        // Each emission of allEvents clears and rebuilds every decorator, so the dots always match
        // the latest list.
        viewModel.allEvents.observe(viewLifecycleOwner, Observer { events ->

            val onlineCount = events.filter { it.deliveryType == 1 }.size
            // The per-delivery-type counts are only logged.
            val phyCount = events.filter { it.deliveryType == 2 }.size
            val bothCount = events.filter { it.deliveryType == 3 }.size
            Log.d("CV19", "online ${onlineCount}")
            Log.d("CV19", "OnCampus ${phyCount}")
            Log.d("CV19", "Both ${bothCount}")



            if (useMultiDots) {
                Log.d("DOTS", "Using multi dots")
                // group all events by day
                val listEventsByDay = events.groupBy { event -> event.date }.toMutableMap()

                // get todays date to start
                val nowDate = Calendar.getInstance().apply {
                    // Today's key is found by exact millisecond equality with this value, so an
                    // event date matches only if its time equals it.
                    setStartOfDay()
                }

                // remove todays date from the main list and keep for later
                val today = listEventsByDay.keys
                    .filter { key -> key.time == nowDate.time.time }.map { key ->
                        // take copy here because removing
                        // later
                        listEventsByDay.remove(key)
                    }.takeIf {
                        // remove returns that day's event list, so today holds it when exactly one
                        // key matched and is null otherwise.
                        it.size == 1
                    }?.get(0)

                // group remaining events by counts per day
                val countByDay = listEventsByDay.toList()
                    .groupBy { f ->
                        f.second.size
                    }

                val now = Calendar.getInstance()
                // Removing first stops dots from earlier emissions piling up on the widget.
                requireView().findViewById<MaterialCalendarView>(R.id.calView).removeDecorators()
                requireView().findViewById<MaterialCalendarView>(R.id.calView)
                    .addDecorator(
                        MultiDotCalendarDecorator(
                            requireContext(),
                            emptyList(),
                            0,
                            ContextCompat.getColor(requireContext(), R.color.colorPrimary),
                            ContextCompat.getColor(requireContext(), R.color.white),
                            0,
                            true
                        )
                    )

                // add decorator for todays date with counts for all events in day
                today?.let { eventsToday ->
                    Log.d("TODAY", "Adding special decorator for today, $today")
                    // Today gets its own decorator carrying its real event count and an extra
                    // light grey colour. Because today was taken out of listEventsByDay, it is not
                    // also decorated by the count loop below.
                    requireView().findViewById<MaterialCalendarView>(R.id.calView)
                        .addDecorator(
                            MultiDotCalendarDecorator(
                                requireContext(),
                                eventsToday,
                                eventsToday.size,
                                ContextCompat.getColor(requireContext(), R.color.colorPrimary),
                                ContextCompat.getColor(requireContext(), R.color.white),
                                ContextCompat.getColor(requireContext(), R.color.light_grey)
                            )
                        )
                }

                // loop through all days and add decorators
                countByDay.toList()
                    .forEach { (count, eventsByDay) ->
                        requireView().findViewById<MaterialCalendarView>(R.id.calView)
                            .addDecorator(
                                MultiDotCalendarDecorator(
                                    requireContext(),
                                    eventsByDay.map { it.second }.flatten(),
                                    count,
                                    ContextCompat.getColor(
                                        requireContext(),
                                        R.color.colorPrimary
                                    ),
                                    ContextCompat.getColor(requireContext(), R.color.white)
                                )
                            )
                    }
            } else { // useSingleDots
                // In this branch every decorated day uses a count of 1, whatever its number of
                // events.
                Log.d("DOTS", "Using single dots")
                requireView().findViewById<MaterialCalendarView>(R.id.calView).removeDecorators()

                val today = Calendar.getInstance().apply {
                    setStartOfDay()
                }

                // Same exact millisecond comparison as in the multi-dot branch, made against
                // midnight of the current day.
                val todaysEvents =
                    events.filter { f -> f.date.time == today.time.time }
                // A mutable copy, so today's events can be removed without changing the observed
                // list.
                val otherEvents = events.toMutableList()

                // clear and re-add
                requireView().findViewById<MaterialCalendarView>(R.id.calView)
                    .addDecorator(
                        MultiDotCalendarDecorator(
                            requireContext(),
                            emptyList(),
                            0,
                            ContextCompat.getColor(requireContext(), R.color.colorPrimary),
                            ContextCompat.getColor(requireContext(), R.color.white),
                            0,
                            true
                        )
                    )
                Log.d("TODAY", "Adding special decorator for today, $todaysEvents")
                requireView().findViewById<MaterialCalendarView>(R.id.calView)
                    .addDecorator(
                        MultiDotCalendarDecorator(
                            requireContext(),
                            todaysEvents,
                            1,
                            ContextCompat.getColor(requireContext(), R.color.colorPrimary),
                            ContextCompat.getColor(requireContext(), R.color.white),
                            ContextCompat.getColor(requireContext(), R.color.light_grey)
                        )
                    )

                // Taking today's events out keeps today from getting the plain decorator as well
                // as its special one.
                otherEvents.removeAll(todaysEvents)

                requireView().findViewById<MaterialCalendarView>(R.id.calView)
                    .addDecorator(
                        MultiDotCalendarDecorator(
                            requireContext(),
                            otherEvents,
                            1,
                            ContextCompat.getColor(requireContext(), R.color.colorPrimary),
                            ContextCompat.getColor(requireContext(), R.color.white)
                        )
                    )

            }
        })
        // postValue hands the month to the main thread later rather than setting it immediately.
        requireView().findViewById<MaterialCalendarView>(R.id.calView).setOnMonthChangedListener { _: MaterialCalendarView?, date: CalendarDay ->
            viewModel.selectedMonth.postValue(date)
        }


        requireView().findViewById<MaterialCalendarView>(R.id.calView)
            .setOnDateChangedListener { widget, date, selected ->
                if (selected) {
                    // Builds a midnight Calendar for the tapped day. CalendarDay months are
                    // 1-based here (9 is September in the range above), while Calendar months are
                    // 0-based. Example: 5 October 2024 gives MONTH 9.
                    val newDate = Calendar.getInstance().apply {
                        set(Calendar.YEAR, date.year)
                        set(Calendar.MONTH, date.month - 1)
                        set(Calendar.DAY_OF_MONTH, date.day)
                        set(Calendar.HOUR_OF_DAY, 0)
                        set(Calendar.MINUTE, 0)
                        set(Calendar.SECOND, 0)
                        set(Calendar.MILLISECOND, 0)
                    }
                    // Only selections call selectDay; deselect events are ignored.
                    viewModel.selectDay(newDate)

                }
            }



        // set month it starts on

        viewModel.selectedMonth.postValue(CalendarDay.today())
        // Converts the selected day back to CalendarDay, adding 1 to the month. The widget is
        // first moved to the first of that month, then the day is selected. Example: a Calendar
        // for 14 February 2025 (MONTH 1) gives date 1 February 2025 and calDay 14 February 2025.
        viewModel.selectedDay.observe(viewLifecycleOwner, Observer { day ->
            // day set, move cal to nearest month
            val date = CalendarDay.from(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH)+1,
                1)
            val calDay = CalendarDay.from(day.get(Calendar.YEAR),
                day.get(Calendar.MONTH)+1,
                day.get(Calendar.DAY_OF_MONTH))
            requireView().findViewById<MaterialCalendarView>(R.id.calView)
                .setCurrentDate(
                    date
                )
            requireView().findViewById<MaterialCalendarView>(R.id.calView)
                        .setSelectedDate(calDay)
        })

        // Only when the view model has no day yet, as on first launch. A recreated view keeps the
        // day already chosen.
        if (viewModel.selectedDay.value == null) {
            // initialise
            requireView().findViewById<MaterialCalendarView>(R.id.calView)
                .setSelectedDate(CalendarDay.today())

            // Midnight of the current day, matching the form the date listener passes to
            // selectDay.
            Calendar.getInstance().apply {
                set(Calendar.HOUR_OF_DAY, 0)
                set(Calendar.MINUTE, 0)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }.let {
                viewModel.selectDay(it)
            }
        }

        requireView().findViewById<MaterialCalendarView>(R.id.calView).setTopbarVisible(false)
        Log.d("TIMER", "Calendar onActivityCreated end")
    }


    override fun onResume() {
        super.onResume()
        // Read on every resume, so a preference changed elsewhere is picked up when the user
        // returns.
        singleDot =
            PreferenceManager.getDefaultSharedPreferences(requireContext())
                .getBoolean("singleDot", true)

    }


}
