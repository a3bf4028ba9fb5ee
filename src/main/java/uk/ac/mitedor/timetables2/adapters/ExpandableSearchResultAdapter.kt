/*
 * Shows grouped timetable search results in an expandable list, with a titled heading per group
 * and one event row per TimetableItem. Rows are inflated only when no recycled convertView is
 * offered, and every field is rebound on each call. Tapping a row passes its item to the caller's
 * handler.
 */
package uk.ac.mitedor.timetables2.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView

import java.text.SimpleDateFormat
import java.util.Locale

import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.model.TimetableItem

/**
 * Group and child positions index straight into data, a list of (group title, items) pairs.
 */
class ExpandableSearchResultAdapter(val data: List<Pair<String, List<TimetableItem>>>, val handler: (TimetableItem) -> Unit) : BaseExpandableListAdapter() {

    val dateFormat = SimpleDateFormat("EE d MMM y", Locale.ENGLISH)

    override fun getGroup(groupPosition: Int) = data[groupPosition]

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {

        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.expandable_video_list_group, parent, false)

        view.findViewById<TextView>(R.id.videoGroupTitle).text = data[groupPosition].first

        return view
    }

    override fun getGroupCount() = data.size

    override fun getChild(groupPosition: Int, childPosition: Int): TimetableItem = data[groupPosition].second[childPosition]

    /**
     * Packs both positions into one id. For example, group 2, child 5 gives 2 * 256 + 5 = 517. Ids
     * stay distinct only while a group has fewer than 256 children.
     */
    override fun getChildId(groupPosition: Int, childPosition: Int) = groupPosition * 256L + childPosition

    override fun getChildrenCount(groupPosition: Int) = data[groupPosition].second.size

    override fun getGroupId(groupPosition: Int) = groupPosition.toLong()

    /**
     * The ids are derived from positions, so they cannot stay tied to an item if the data is
     * reordered.
     */
    override fun hasStableIds() = false

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup): View {

        val view = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.event_item, parent, false)

        val data = this.data[groupPosition].second[childPosition]

        view.findViewById<TextView>(R.id.dateText).text = dateFormat.format(data.date)
        view.findViewById<TextView>(R.id.dateText).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.startTime).text = data.startTime
        view.findViewById<TextView>(R.id.endTime).text = data.endTime
        // Falls back to activityName only when the description is exactly empty, not when it is
        // whitespace.
        view.findViewById<TextView>(R.id.eventTitle).text = if (data.activityDescription.isEmpty()) data.activityName else data.activityDescription
        // Each transition name joins a per-view prefix with the item's uniqueId. Views in one row
        // therefore get distinct names, and each name points to a single item.
        view.findViewById<TextView>(R.id.eventTitle).transitionName = "et-${data.uniqueId}"
        view.findViewById<TextView>(R.id.startTime).transitionName = "st-${data.uniqueId}"
        view.findViewById<TextView>(R.id.endTime).transitionName = "end-${data.uniqueId}"
        view.findViewById<TextView>(R.id.eventLocation).transitionName = "loc-${data.uniqueId}"
        view.findViewById<ImageView>(R.id.eventInfoBadge).transitionName = "eib-${data.uniqueId}"
        // The else branch clears location text left in a recycled row by an earlier item.
        if (data.locations.isNotEmpty()) view.findViewById<TextView>(R.id.eventLocation).text = data.locations.first().locationDesc
        else view.findViewById<TextView>(R.id.eventLocation).text = ""

        // INVISIBLE rather than GONE keeps the badge's space when neither flag is set. The
        // selected state is true only for a clash.
        view.findViewById<ImageView>(R.id.eventInfoBadge).visibility = if (data.isB2B || data.isClash) View.VISIBLE else View.INVISIBLE
        view.findViewById<ImageView>(R.id.eventInfoBadge).isSelected = data.isClash

        // Set on every bind, so a recycled row reports the item it now shows rather than the one
        // it first showed.
        view.setOnClickListener { handler(data) }


        return view
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int) = true

}
