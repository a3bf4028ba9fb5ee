// Stand-in for com.prolificinteractive.materialcalendarview.OnMonthChangedListener
// (MaterialCalendarView 2.0.x, not served by the registry). Own code written from its callers in
// src/main/java (CalendarFragment); only the member they implement.
package com.prolificinteractive.materialcalendarview

/**
 * Told when a [MaterialCalendarView] starts showing another month.
 */
fun interface OnMonthChangedListener {

    /**
     * [widget] now shows the month of [date], which is the first day of that month.
     */
    fun onMonthChanged(widget: MaterialCalendarView?, date: CalendarDay)
}
