/*
 * Hosts the video pages: onCreateView inflates the layout, builds a VideoPagerAdapter on
 * childFragmentManager, sets it on the ViewPager and links the TabLayout to that pager.
 */
package uk.ac.mitedor.timetables2.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.adapters.VideoPagerAdapter

class VideosFragment : Fragment() {
    private lateinit var adapter: VideoPagerAdapter
    private lateinit var pager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_videos, container, false)
        // childFragmentManager makes the page fragments children of this one, so their lifecycle
        // follows this fragment.
        adapter = VideoPagerAdapter(childFragmentManager)
        view.findViewById<ViewPager>(R.id.videoPager).adapter = adapter
        // setupWithViewPager builds the tabs from the pager adapter's page titles and keeps the
        // selected tab and the current page in step.
        view.findViewById<TabLayout>(R.id.videoTabs).setupWithViewPager(view.findViewById(R.id.videoPager))
        return view
    }

    companion object {
        @JvmStatic
        fun newInstance(): VideosFragment {
            return VideosFragment()
        }
    }
}
