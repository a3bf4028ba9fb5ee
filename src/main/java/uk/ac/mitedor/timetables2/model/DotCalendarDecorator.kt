/*
 * Marks every calendar day that has at least one timetable item by giving it a DotDrawable
 * background. The constructor tallies items per day once. shouldDecorate checks that tally, and
 * decorate applies the same dot whatever the count.
 */
package uk.ac.mitedor.timetables2.model

import android.content.Context
import android.util.Log
import androidx.core.content.ContextCompat
import com.prolificinteractive.materialcalendarview.CalendarDay
import com.prolificinteractive.materialcalendarview.DayViewDecorator
import com.prolificinteractive.materialcalendarview.DayViewFacade
import java.util.Calendar
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.drawable.DotDrawable

class DotCalendarDecorator(private val ctx: Context, items: List<TimetableItem>) : DayViewDecorator {

    private val markedDays = HashMap<CalendarDay, Int>()

    init {
        items.forEach {
            val cal = Calendar.getInstance().apply { timeInMillis = it.date.time }
            // Calendar.MONTH is zero-based, so one is added before the CalendarDay key is built.
            val c = CalendarDay.from(cal[Calendar.YEAR], cal[Calendar.MONTH]+1, cal[Calendar.DAY_OF_MONTH])
            if (markedDays.containsKey(c)) {
                markedDays[c] = (markedDays[c] ?: 0) + 1
            } else {
                markedDays[c] = 1
            }
        }
    }

    /**
     * A null day, or a day with no items, is not decorated.
     */
    override fun shouldDecorate(day: CalendarDay?): Boolean = (markedDays[day] ?: 0) > 0

    override fun decorate(view: DayViewFacade?) {
        Log.d("DOTS", "Adding dots!")
        view?.setBackgroundDrawable(DotDrawable(ctx.resources.getDimension(R.dimen.dot_size), ContextCompat.getColor(ctx, R.color.cal_selected_day)))
    }

}
