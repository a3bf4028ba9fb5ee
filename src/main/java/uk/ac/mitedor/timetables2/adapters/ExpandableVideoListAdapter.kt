/*
 * Lists timetable items that have a video stream, grouped under titles in an expandable list. Each
 * child row shows the item's title, date, time range and a thumbnail that Coil loads from a URL
 * built from its streamId. Tapping a row opens FullscreenVideoActivity for that stream.
 */
package uk.ac.mitedor.timetables2.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView

import coil.Coil
import coil.request.LoadRequestBuilder

import java.text.SimpleDateFormat
import java.util.Locale

import uk.ac.mitedor.timetables2.FullscreenVideoActivity
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.model.TimetableItem

class ExpandableVideoListAdapter(val data: List<Pair<String, List<TimetableItem>>>) : BaseExpandableListAdapter() {

    val dateFormat = SimpleDateFormat("EE d MMM y", Locale.ENGLISH)

    override fun getGroup(groupPosition: Int): Any = data[groupPosition]

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {

        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.expandable_video_list_group, parent, false)

        view.findViewById<TextView>(R.id.videoGroupTitle).text = data[groupPosition].first

        return view
    }

    override fun getGroupCount() = data.size

    override fun getChild(groupPosition: Int, childPosition: Int) = data[groupPosition].second[childPosition]

    /**
     * Same packing as the search adapter. For example, group 1, child 3 gives 259. Ids are unique
     * only while a group has fewer than 256 children.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int) = groupPosition * 256L + childPosition

    override fun getChildrenCount(groupPosition: Int) = data[groupPosition].second.size

    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    override fun hasStableIds() = false

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {

        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.video_result_item, parent, false)

        // The right-hand data still means the property, because the local is not in scope until
        // its initializer finishes.
        val data = data[groupPosition].second[childPosition]

        val videoTitle = view.findViewById<TextView>(R.id.videoTitle)
        // Unlike the search list, a whitespace-only description also falls back to activityName.
        videoTitle.text = if (data.activityDescription.isNotBlank()) data.activityDescription else data.activityName
        val videoDate = view.findViewById<TextView>(R.id.videoDate)
        videoDate.text = dateFormat.format(data.date)
        val videoTime = view.findViewById<TextView>(R.id.videoTime)
        // The start and end times fill the two slots of the time_string resource template.
        videoTime.text = String.format(view.context.getString(R.string.time_string), data.startTime, data.endTime)
        val videoThumbnail = view.findViewById<ImageView>(R.id.videoThumbnail)
        // streamId is substituted into the video_thumbnail_url resource template to form the image
        // address.
        val url = String.format(view.context.getString(R.string.video_thumbnail_url), data.streamId)

        // Each bind starts a fresh request aimed at this row's ImageView, using the loader's
        // default options.
        val loader = Coil.loader()
        val request = LoadRequestBuilder(videoThumbnail.context, loader.defaults).data(url)
        request.target(videoThumbnail)
        loader.load(request.build())

        // The extras name the stream and ask for position 0 with playing set to false. The
        // listener is replaced on each bind, so a recycled row opens its current item.
        view.setOnClickListener {
            val intent = Intent(view.context, FullscreenVideoActivity::class.java)
            intent.putExtra("streamId", data.streamId)
            intent.putExtra("position", 0)
            intent.putExtra("playing", false)
            view.context.startActivity(intent)
        }

        return view
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

}
