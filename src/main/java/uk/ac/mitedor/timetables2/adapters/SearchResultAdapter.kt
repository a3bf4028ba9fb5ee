/*
 * Shows one row per key of a map of timetable items, in sorted key order, and colours and bolds
 * the part of each key that matches the current search term. The adapter observes the view model's
 * search term. Each change lowercases the term and rebinds every row, so the highlight follows the
 * query. Tapping a row passes that key's list of items to the handler supplied by the caller.
 */
package uk.ac.mitedor.timetables2.adapters

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.model.CalendarViewModel
import uk.ac.mitedor.timetables2.model.TimetableItem

class SearchResultAdapter(val map: Map<String, List<TimetableItem>>, val viewModel: CalendarViewModel, lifecycleOwner: LifecycleOwner, val handler: (List<TimetableItem>) -> Unit) : RecyclerView.Adapter<SearchResultAdapter.SearchViewHolder>() {

    private lateinit var list: List<TimetableItem>

    private val complexList = ArrayList<Any>()

    /**
     * Lowercased copy of the view model's latest term; highlightTerm compares it against a
     * lowercased copy of each key.
     */
    private var searchTerm = ""

    init {
        Log.d("MAP", "Added ${complexList.size} items")
        viewModel.searchTerm.observe(lifecycleOwner, object: Observer<String> {
            override fun onChanged(t: String?) {
                searchTerm = t!!.toLowerCase()
                // Rows are only rebound, not added or removed, since the row count depends on the
                // map alone.
                notifyDataSetChanged()
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchViewHolder {
        val inflatedView = LayoutInflater.from(parent.context).inflate(R.layout.search_result_item, parent, false)
        return SearchViewHolder(
            inflatedView as ViewGroup
        )
    }

    override fun getItemCount(): Int {
        return map.keys.size
    }

    override fun onBindViewHolder(holder: SearchViewHolder, position: Int) {
        val root = holder.itemView.rootView
        val titleView = root.findViewById<TextView>(R.id.searchTitle)
        // Get keys from map, then sort
        val sortedList = map.keys.toList().sorted()
        // Highlight search term
        val highlighted = highlightTerm(holder.itemView.context, sortedList[position])
        titleView.text = highlighted
        root.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Looks the list up again through the same sorted order used for the title, so the
                // handler receives the items of the key shown; a key with no entry yields an empty
                // list.
                val list = map[map.keys.toList().sorted()[position]] ?: listOf()
                handler(list)
            }
        })
    }

    private fun highlightTerm(ctx: Context, entry: String): Spannable {
        val s = SpannableString(entry)
        val term = entry.toLowerCase()
        // Example: entry "Maths 101" with term "ath" gives index 1, so characters 1 to 3 are
        // coloured and bolded; with no match the text stays plain.
        val index = term.indexOf(searchTerm)
        if(index >= 0) {
            s.setSpan(ForegroundColorSpan(ctx.getColor(R.color.link_color)), index, index + searchTerm.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            s.setSpan(StyleSpan(Typeface.BOLD), index, index + searchTerm.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        }
        return s
    }

    class SearchViewHolder(root: ViewGroup): RecyclerView.ViewHolder(root)

}
