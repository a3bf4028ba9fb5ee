// Stand-in for com.prolificinteractive.materialcalendarview.OnDateSelectedListener
// (MaterialCalendarView 2.0.x, not served by the registry). Own code written from its callers in
// src/main/java (CalendarFragment); only the member they implement.
package com.prolificinteractive.materialcalendarview

/**
 * Told when the user taps a day of a [MaterialCalendarView].
 */
fun interface OnDateSelectedListener {

    /**
     * [date] was tapped in [widget]; [selected] is true when it is now selected.
     */
    fun onDateSelected(widget: MaterialCalendarView, date: CalendarDay, selected: Boolean)
}
