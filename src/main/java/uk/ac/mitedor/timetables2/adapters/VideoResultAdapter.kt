/*
 * Lists video entries either as a flat list of timetable items or, from a map, as sections in
 * which each key becomes a header row followed by that key's items. Map mode flattens everything
 * into one mixed list of strings and items. View type, inflation and binding all branch on whether
 * an entry is a String. Each item row shows a title, date, time range and a thumbnail loaded with
 * Coil, and opens FullscreenVideoActivity for its stream when tapped.
 */
package uk.ac.mitedor.timetables2.adapters

import android.content.Intent
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.LoadRequestBuilder
import java.text.SimpleDateFormat
import java.util.Locale
import uk.ac.mitedor.timetables2.FullscreenVideoActivity
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.model.TimetableItem

class VideoResultAdapter() : RecyclerView.Adapter<VideoResultAdapter.VideoResultViewHolder>() {

    private lateinit var list: List<TimetableItem>

    private lateinit var map: Map<String, List<TimetableItem>>

    /**
     * Set by the secondary constructors: true for the list form, false for the map form.
     */
    private var isSimpleList: Boolean = true

    private val complexList = ArrayList<Any>()

    val dateFormat = SimpleDateFormat("EE d MMM y", Locale.ENGLISH)

    constructor(items: List<TimetableItem>): this() {
        isSimpleList = true
        list = items
    }

    constructor(items: Map<String, List<TimetableItem>>): this() {
        map = items
        isSimpleList = false
        Log.d("MAP", "Input ${items}")
        Log.d("MAP", "Added ${complexList.size} items")
        // complexList stays empty, so the adapter reports zero rows, until the caller calls
        // notifyDataSetChanged. Each such call rebuilds it from scratch, walking the keys in
        // reverse map order. Example: keys A then B give B, B's items, A, A's items.
        registerAdapterDataObserver(object: RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                complexList.clear()
                for(key in map.keys.reversed()) {
                    complexList.add(key)
                    for(item in items[key] ?: listOf())
                        complexList.add(item)

                }
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoResultViewHolder {
        // View type 1 marks a header; the simple list never produces one.
        return if(isSimpleList || viewType == 0) {
            val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.video_result_item, parent, false)
            VideoResultViewHolder(
                inflatedView as ViewGroup
            )
        } else {
            val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.video_result_header, parent, false)
            VideoResultViewHolder(
                inflatedView as ViewGroup
            )
        }
    }

    override fun getItemCount(): Int {
        return if(isSimpleList) list.size else complexList.size
    }

    override fun getItemViewType(position: Int): Int {
        // Example: in map mode a key string at a position gives 1, and an item gives 0.
        return if(isSimpleList) 0 else if((complexList[position] is String)) 1 else 0
    }

    override fun onBindViewHolder(holder: VideoResultViewHolder, position: Int) {
        val root = holder.itemView.rootView
        if(!isSimpleList && complexList[position] !is TimetableItem) {
            // Complex list, and text is a string
            val videoSectionTitle = root.findViewById<TextView>(R.id.videoSectionTitle)
            videoSectionTitle.text = complexList[position] as String
        } else {
            // Simple list, or complex list with TimetableItem entries
            val item = if(isSimpleList) list[position] else complexList[position] as TimetableItem
            val videoTitle = root.findViewById<TextView>(R.id.videoTitle)
            // A blank description falls back to the activity name.
            videoTitle.text = if(item.activityDescription.isNotBlank()) item.activityDescription else item.activityName
            val videoDate = root.findViewById<TextView>(R.id.videoDate)
            videoDate.text = dateFormat.format(item.date)
            val videoTime = root.findViewById<TextView>(R.id.videoTime)
            videoTime.text = root.context.getString(R.string.time_string).format(item.startTime, item.endTime)

            val videoThumbnail = root.findViewById<ImageView>(R.id.videoThumbnail)
            // The thumbnail address comes from a string resource formatted with the item's stream
            // id.
            val url = root.context.getString(R.string.video_thumbnail_url).format(item.streamId)
            val imageLoader = Coil.loader()
            val request = LoadRequestBuilder(videoThumbnail.context, imageLoader.defaults).data(url)
                .target(videoThumbnail).build()
            imageLoader.load(request)

            root.setOnClickListener(object: View.OnClickListener {
                override fun onClick(v: View?) {

                    val intent = Intent(root.context, FullscreenVideoActivity::class.java)
                    intent.putExtra("streamId", item.streamId)
                    // The player always starts at position 0, paused.
                    intent.putExtra("position", 0)
                    intent.putExtra("playing", false)
                    root.context.startActivity(intent)
                }
            })
        }
    }


    class VideoResultViewHolder(root: ViewGroup): RecyclerView.ViewHolder(root)
}
