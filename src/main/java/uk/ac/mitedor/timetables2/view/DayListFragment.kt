/*
 * Shows days as swipeable pages and keeps the pager in step with the selected day held in a
 * CalendarViewModel. Swiping to a page sends that page's day to the view model, and changes to the
 * view model's selected day move the pager. The pager and adapter are created in onCreateView, and
 * the observer set up in onActivityCreated uses both, so that order must hold.
 */
package uk.ac.mitedor.timetables2.view

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.viewpager.widget.ViewPager
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.adapters.DayListPagerAdapter
import uk.ac.mitedor.timetables2.model.CalendarViewModel

class DayListFragment : Fragment() {

    /**
     * Scoped to the host activity, so other fragments of that activity get this same instance and
     * selected day.
     */
    private val viewModel: CalendarViewModel by activityViewModels()
    private lateinit var adapter: DayListPagerAdapter
    private lateinit var pager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d("TIMER", "DayList onCreateView start")
        // Inflate the layout for this fragment
        val root = inflater.inflate(R.layout.fragment_day_list, container, false)

        pager = root.findViewById<View>(R.id.dayViewPager) as ViewPager
        // The child fragment manager makes the page fragments children of this fragment.
        adapter = DayListPagerAdapter(requireContext(), childFragmentManager)
        pager.adapter = adapter
        pager.currentItem = 0

        // Fade each page in when it is laid out
        pager.setPageTransformer(false) { page, position ->
            page.alpha = 0f
            page.visibility = View.VISIBLE

            page.let {
                it.animate()
                    .alpha(1f)
                    .setDuration(it.resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
            }
        }

        pager.addOnPageChangeListener(object: ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            override fun onPageSelected(position: Int) {
                // Converts the page index to a day through the adapter before selecting it.
                viewModel.selectDay(adapter.calcDay(position))
            }

        })

        Log.d("TIMER", "DayList onCreateView end")
        return root
    }

    companion object {
        @JvmStatic
        fun newInstance() = DayListFragment()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        Log.d("TIMER", "DayList onActivityCreated start")

        // Passing false moves the pager straight to the page with no scroll animation.
        viewModel.selectedDay.observe(viewLifecycleOwner, { date ->
            pager.setCurrentItem(adapter.calcPos(date), false)
        })
        Log.d("TIMER", "DayList onActivityCreated end")
    }
}
