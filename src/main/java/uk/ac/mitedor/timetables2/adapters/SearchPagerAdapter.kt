/*
 * Backs the four search tabs, giving each a SearchResultFragment set to one SearchType along with
 * a matching tab title.
 */
package uk.ac.mitedor.timetables2.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import uk.ac.mitedor.timetables2.view.SearchResultFragment

class SearchPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(
        fm) {

    /**
     * A new fragment is built per call. Any position from 3 upward maps to VIDEO, and getPageTitle
     * must keep the same order.
     */
    override fun getItem(position: Int): Fragment = when (position) {
        0 -> SearchResultFragment.newInstance(SearchResultFragment.SearchType.ALL.name)
        1 -> SearchResultFragment.newInstance(SearchResultFragment.SearchType.MODULE.name)
        2 -> SearchResultFragment.newInstance(SearchResultFragment.SearchType.LOCATION.name)
        else -> SearchResultFragment.newInstance(SearchResultFragment.SearchType.VIDEO.name)
    }

    override fun getCount(): Int = 4

    override fun getPageTitle(position: Int): CharSequence = when (position) {
        0 -> "All"
        1 -> "Module"
        2 -> "Location"
        else -> "Video"
    }
}
