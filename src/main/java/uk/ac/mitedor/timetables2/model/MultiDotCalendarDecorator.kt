/*
 * Gives calendar days a MultiDotDrawable as both background and selection drawable. Items are
 * tallied per day at construction to choose which days to decorate, unless everyDay is set, in
 * which case all days are decorated. The number of dots comes from the count argument, not from
 * each day's tally.
 */
package uk.ac.mitedor.timetables2.model

import android.content.Context
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import java.util.Calendar
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.drawable.MultiDotDrawable

class MultiDotCalendarDecorator(private val ctx: Context, items: List<TimetableItem>, val count: Int, val primaryColor: Int, val secondaryColor: Int, val deselectedColor: Int = -1, val everyDay: Boolean = false
) : DayViewDecorator {

    private val markedDays = HashMap<CalendarDay, Int>()

    init {
        items.forEach {
            val cal = Calendar.getInstance().apply { timeInMillis = it.date.time }
            val c = CalendarDay.from(cal[Calendar.YEAR], cal[Calendar.MONTH]+1, cal[Calendar.DAY_OF_MONTH])
            if (markedDays.containsKey(c)) {
                markedDays[c] = (markedDays[c] ?: 0) + 1
            } else {
                markedDays[c] = 1
            }
        }
    }

    /**
     * With everyDay false, a null day or a day missing from the tally returns false.
     */
    override fun shouldDecorate(day: CalendarDay?): Boolean = if (everyDay) { true } else { (markedDays[day] ?: 0) > 0 }

    override fun decorate(view: DayViewFacade?) {
        // A value of -1 means no deselected colour is given, so the background strip uses
        // secondaryColor instead.
        if (deselectedColor != -1) {
            view?.setBackgroundDrawable(MultiDotDrawable(ctx.resources.getDimension(R.dimen.dot_size), ctx.resources.getDimension(R.dimen.dot_pad),
                primaryColor, deselectedColor, count))
        } else {
            view?.setBackgroundDrawable(MultiDotDrawable(ctx.resources.getDimension(R.dimen.dot_size), ctx.resources.getDimension(R.dimen.dot_pad),
                primaryColor, secondaryColor, count))
        }
        // Selection swaps the colours, drawing secondary dots over a primary strip.
        view?.setSelectionDrawable(MultiDotDrawable(ctx.resources.getDimension(R.dimen.dot_size), ctx.resources.getDimension(R.dimen.dot_pad),
            secondaryColor, primaryColor, count))
    }

}
