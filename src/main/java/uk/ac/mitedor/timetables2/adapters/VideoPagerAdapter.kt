/*
 * Supplies a two-page pager: page 0 is a VideoResultFragment created with true and titled
 * "Recently Added", and page 1 is one created with false and titled "Category".
 */
package uk.ac.mitedor.timetables2.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import uk.ac.mitedor.timetables2.view.VideoResultFragment

class VideoPagerAdapter(fm: FragmentManager): FragmentStatePagerAdapter(fm) {
    override fun getItem(position: Int): Fragment {
        // Any position other than 0 gets the false variant.
        return if(position == 0)
            VideoResultFragment.newInstance(true)
        else
            VideoResultFragment.newInstance(false)
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return when(position) {
            0 -> "Recently Added"
            else -> "Category"
        }
    }

    override fun getCount(): Int {
        return 2
    }
}
