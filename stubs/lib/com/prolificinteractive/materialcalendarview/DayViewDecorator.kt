// Stand-in for com.prolificinteractive.materialcalendarview.DayViewDecorator (MaterialCalendarView
// 2.0.x, not served by the registry). Own code written from its implementers in src/main/java
// (DotCalendarDecorator, MultiDotCalendarDecorator); only the members they override.
package com.prolificinteractive.materialcalendarview

/**
 * Decorates some of the days a [MaterialCalendarView] shows.
 */
interface DayViewDecorator {

    /**
     * True when [day] should get this decorator's decoration.
     */
    fun shouldDecorate(day: CalendarDay?): Boolean

    /**
     * Sets the decoration on [view]; called once for each day [shouldDecorate] accepts.
     */
    fun decorate(view: DayViewFacade?)
}
