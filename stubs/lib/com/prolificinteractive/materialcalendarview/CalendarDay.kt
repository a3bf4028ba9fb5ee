// Stand-in for com.prolificinteractive.materialcalendarview.CalendarDay (MaterialCalendarView
// 2.0.x, not served by the registry). Own code written from its callers in src/main/java; only
// the members they use. Months are 1-based, as those callers expect.
package com.prolificinteractive.materialcalendarview

import java.util.Calendar

/**
 * One calendar date, without a time.
 *
 * @property year The year, e.g. 2024.
 * @property month The month, 1 (January) to 12 (December).
 * @property day The day of the month, from 1.
 */
class CalendarDay private constructor(val year: Int, val month: Int, val day: Int) {

    /**
     * A single number that orders days: yyyymmdd.
     */
    internal val key: Int get() = year * 10000 + month * 100 + day

    override fun equals(other: Any?): Boolean =
        other is CalendarDay && other.key == key

    override fun hashCode(): Int = key

    override fun toString(): String = "CalendarDay{$year-$month-$day}"

    companion object {
        /**
         * The day [day] of month [month] (1-based) of [year].
         */
        @JvmStatic
        fun from(year: Int, month: Int, day: Int): CalendarDay = CalendarDay(year, month, day)

        /**
         * Today in the device's default time zone.
         */
        @JvmStatic
        fun today(): CalendarDay {
            val cal = Calendar.getInstance()
            return CalendarDay(cal[Calendar.YEAR], cal[Calendar.MONTH] + 1, cal[Calendar.DAY_OF_MONTH])
        }
    }
}
