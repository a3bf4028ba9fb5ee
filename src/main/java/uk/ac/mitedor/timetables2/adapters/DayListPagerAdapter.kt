package uk.ac.mitedor.timetables2.adapters

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import java.util.Calendar
import java.util.concurrent.TimeUnit

import uk.ac.mitedor.timetables2.view.EventListFragment

class DayListPagerAdapter(val ctx: Context, fm: FragmentManager): FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    private val calDayZero = Calendar.getInstance()

    init {
        // Clearing the time makes position 0 start at midnight.
        calDayZero.set(Calendar.HOUR_OF_DAY, 0)
        calDayZero.set(Calendar.MINUTE, 0)
        calDayZero.set(Calendar.SECOND, 0)
        calDayZero.set(Calendar.MILLISECOND, 0)
        // Day zero is 1 September of the current academic year
        if (calDayZero.get(Calendar.MONTH)>= Calendar.SEPTEMBER) {
            // Leave calDayZero at current year
            calDayZero.set(Calendar.MONTH, Calendar.SEPTEMBER)
        } else {
            // Use last year's
            calDayZero.set(Calendar.MONTH, Calendar.SEPTEMBER)
            calDayZero.add(Calendar.YEAR, -1)
        }
        calDayZero.set(Calendar.DAY_OF_MONTH,1)
    }

    private var dayZero:Int = 0
    override fun getItem(position: Int): Fragment {
        return EventListFragment.newInstance(calcDay(position).time)
    }

    fun calcDay(position:Int ):Calendar {
        val ret = Calendar.getInstance()
        ret.timeInMillis = calDayZero.timeInMillis
        // Adding calendar days, not fixed milliseconds, keeps each page on local midnight across
        // clock changes.
        ret.add(Calendar.DAY_OF_YEAR, position)
        return ret
    }

    fun calcPos(c:Calendar):Int {
        // Rounding keeps a span an hour short of whole days, as at a midnight after a
        // spring-forward clock change, on its own position.
        val diff = c.timeInMillis - calDayZero.timeInMillis
        val days = Math.round(diff.toDouble() / TimeUnit.DAYS.toMillis(1))
        return days.toInt()
    }

    override fun getPageWidth(position: Int): Float {
        return 1f
    }

    override fun getCount(): Int {
        // 10000 pages is about 27 years from day zero.
        return 10 * 1000
    }
}
