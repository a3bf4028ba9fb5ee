/*
 * A RecyclerView adapter that binds timetable items into event_item rows, and shows a single "No
 * events today" row when the list is empty. Each bind resets the recycled row, sets the delivery
 * icons from deliveryType, then shows at most one tooltip, tried in the order on-campus, online,
 * B2B, clash, as allowed by the optional TooltipViewModel. Tooltip state lives in that view model:
 * showTooltip marks a tip visible, tapping it marks it seen, and a full data change clears the
 * visible mark. Views get transition names built from uniqueId, and the click handler receives the
 * item plus view/name pairs for shared element transitions.
 */
package uk.ac.mitedor.timetables2.adapters

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.model.TimetableItem
import uk.ac.mitedor.timetables2.model.TooltipViewModel
import uk.ac.mitedor.timetables2.util.DateFormat

class EventListAdapter(
  private val ctx: Context,
  private val items: List<TimetableItem>,
  private val tooltipViewModel: TooltipViewModel? = null,
  private val showDates: Boolean = false,
  private val handler: ((TimetableItem, List<Pair<View, String>>) -> Unit)? = null
) : RecyclerView.Adapter<EventListAdapter.EventListViewHolder>() {
  init {
    // Only the whole-list onChanged callback is overridden, so notifyDataSetChanged clears the
    // visible tooltip, while item-range notifications leave it as it is.
    registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
      override fun onChanged() {
        tooltipViewModel?.clearVisible()
      }
    })
  }

  private var rootParent: ViewGroup? = null

  class EventListViewHolder(
    rootView: ViewGroup
  ) : RecyclerView.ViewHolder(rootView)

  override fun onCreateViewHolder(
    parent: ViewGroup,
    viewType: Int
  ): EventListViewHolder {
    if (rootParent == null) rootParent = parent

    val recyclerChildView = LayoutInflater.from(parent.context)
      .inflate(R.layout.event_item, parent, false) as ViewGroup

    return EventListViewHolder(recyclerChildView)
  }

  /** If there are no items, force one at start of list that we can use to say "no events" */
  override fun getItemCount(): Int = max(items.size, 1)

  /**
   * Rows are recycled, so every visibility that an earlier bind (including the empty-list branch)
   * may have changed is set again here.
   */
  override fun onBindViewHolder(holder: EventListViewHolder, position: Int) {
    val view = holder.itemView.rootView

    // With an empty list, getItemCount returns 1, so this branch only ever binds position 0. The
    // bottom separator uses a safe call, which tolerates a layout that lacks it.
    if (items.size == 0) {
      view.findViewById<TextView>(R.id.startTime).text = ""
      view.findViewById<TextView>(R.id.endTime).text = ""
      view.findViewById<TextView>(R.id.eventTitle).text = "No events today"
      view.findViewById<TextView>(R.id.eventLocation).text = ""
      view.findViewById<ImageView>(R.id.eventInfoBadge).visibility = View.GONE
      view.findViewById<ImageView>(R.id.barSeperator).visibility = View.GONE
      view.findViewById<ImageView>(R.id.bottomSeperator)?.visibility = View.GONE
      view.findViewById<ImageView>(R.id.onCampus).visibility = View.GONE
      view.findViewById<ImageView>(R.id.online).visibility = View.GONE
      view.findViewById<ImageView>(R.id.eventInfoBadgeInline).visibility = View.GONE
      // Returning here keeps items.get from running on an empty list.
      return
    }

    // Reset the delivery icons before applying this item's delivery type
    view.findViewById<ImageView>(R.id.onCampus).visibility = View.GONE
    view.findViewById<ImageView>(R.id.online).visibility = View.GONE

    view.findViewById<ImageView>(R.id.onCampus).isSelected = true
    view.findViewById<ImageView>(R.id.online).isSelected = true

    // The separators are restored because this view may have been bound as the empty row before.
    view.findViewById<ImageView>(R.id.bottomSeperator)?.visibility = View.VISIBLE
    view.findViewById<ImageView>(R.id.barSeperator).visibility = View.VISIBLE

    val ev = items.get(position)

    if (ev.locations.isEmpty()) {
      view.findViewById<TextView>(R.id.eventLocation).visibility = View.GONE
    } else {
      view.findViewById<TextView>(R.id.eventLocation).visibility = View.VISIBLE
    }

    // A deliveryType of 1 shows online, 2 shows on-campus and 3 shows both. Any other value leaves
    // both icons hidden by the reset above.
    when (ev.deliveryType) {
      1 -> view.findViewById<ImageView>(R.id.online).visibility = View.VISIBLE
      2 -> view.findViewById<ImageView>(R.id.onCampus).visibility = View.VISIBLE
      3 -> {
        view.findViewById<ImageView>(R.id.online).visibility = View.VISIBLE
        view.findViewById<ImageView>(R.id.onCampus).visibility = View.VISIBLE
      }
    }

    // Hide all tooltips, then show at most one of them
    view.findViewById<TextView>(R.id.onCampusTooltip).visibility = View.GONE
    view.findViewById<TextView>(R.id.onlineTooltip).visibility = View.GONE
    view.findViewById<TextView>(R.id.b2bTooltip).visibility = View.GONE
    view.findViewById<TextView>(R.id.clashTooltip).visibility = View.GONE

    // The icon visibility set just above decides the tooltip. For example, with deliveryType 3,
    // isClash true and ONCAMPUS allowed, only the on-campus tooltip appears and the clash tooltip
    // stays hidden.
    val oncam = view.findViewById<ImageView>(R.id.onCampus)
    val vm = tooltipViewModel
    if (oncam.visibility == View.VISIBLE && vm != null && vm.shouldShow(
        TooltipViewModel.Tooltip.ONCAMPUS
      )
    )
      showTooltip(view.findViewById(R.id.onCampusTooltip), TooltipViewModel.Tooltip.ONCAMPUS)
    else {
      val online = view.findViewById<ImageView>(R.id.online)
      // This shadows the outer vm with the same value.
      val vm = tooltipViewModel
      if (online.visibility == View.VISIBLE && vm != null && vm.shouldShow(
          TooltipViewModel.Tooltip.ONLINE
        )
      )
        showTooltip(view.findViewById(R.id.onlineTooltip), TooltipViewModel.Tooltip.ONLINE)
      else if (ev.isB2B && vm != null && vm.shouldShow(TooltipViewModel.Tooltip.B2B)) {
        Log.d("TOOLTIP", "Should we show B2B?")
        showTooltip(view.findViewById(R.id.b2bTooltip), TooltipViewModel.Tooltip.B2B)
      } else if (ev.isClash && vm != null && vm.shouldShow(TooltipViewModel.Tooltip.CLASH)) showTooltip(
        view.findViewById(R.id.clashTooltip),
        TooltipViewModel.Tooltip.CLASH
      )
    }

    val startTime = view.findViewById<TextView>(R.id.startTime)
    startTime.text = "${ev.startTime}"

    val endTime = view.findViewById<TextView>(R.id.endTime)
    endTime.text = "${ev.endTime}"

    // Fall back to the activity name when there is no description
    view.findViewById<TextView>(R.id.eventTitle).text =
        if (ev.activityDescription.isEmpty()) ev.activityName else ev.activityDescription

    // The date is only ever made visible here, and nothing in this method hides it when showDates
    // is false.
    if (showDates) {
      view.findViewById<TextView>(R.id.dateText).run {
        visibility = View.VISIBLE
        text = DateFormat.dayDateMonthYear(ev.date)
      }
    }

    // Transition names for shared element transitions; they should be unique
    view.findViewById<TextView>(R.id.eventTitle).transitionName = "et-${ev.uniqueId}"
    view.findViewById<TextView>(R.id.startTime).transitionName = "st-${ev.uniqueId}"
    view.findViewById<TextView>(R.id.endTime).transitionName = "end-${ev.uniqueId}"
    view.findViewById<TextView>(R.id.eventLocation).transitionName =
      "loc-${ev.uniqueId}"

    // The standalone badge gets the "eibNO-" prefix and is not among the views passed to the
    // handler.
    view.findViewById<ImageView>(R.id.eventInfoBadge).transitionName = "eibNO-${ev.uniqueId}"
    view.findViewById<ImageView>(R.id.eventInfoBadgeInline).transitionName =
      "eib-${ev.uniqueId}"

    view.findViewById<ImageView>(R.id.onCampus).transitionName = "oc-${ev.uniqueId}"
    view.findViewById<ImageView>(R.id.online).transitionName = "ol-${ev.uniqueId}"

    // Show the first location, if any
    holder.itemView.rootView.findViewById<TextView>(R.id.eventLocation).text =
      if (ev.locations.isNotEmpty()) {
        ev.locations.first().locationDesc
      } else ""

    // The inline badge is visible for back-to-back or clashing events and is selected only for a
    // clash, so an event that is both shows a selected badge.
    view.findViewById<ImageView>(R.id.eventInfoBadgeInline).apply {
      visibility = when {
        ev.isB2B || ev.isClash -> View.VISIBLE
        else -> View.GONE
      }
      isSelected = ev.isClash
    }

    // The listener is set again on each bind and captures this bind's ev, so a recycled row
    // reports the item it now shows.
    if (handler != null) holder.itemView.rootView.setOnClickListener {
      // Pass the UI elements over so the shared element transitions work
      handler.invoke(
        ev,
        listOf(
          view.findViewById<TextView>(R.id.eventTitle).makePair(),
          view.findViewById<TextView>(R.id.startTime).makePair(),
          view.findViewById<TextView>(R.id.endTime).makePair(),
          view.findViewById<TextView>(R.id.eventLocation).makePair(),
          view.findViewById<ImageView>(R.id.eventInfoBadgeInline).makePair()
        )
      )
    }
  }

  /** Give me a Pair I can push into an activity/fragment transition template.  */
  internal fun View.makePair(): Pair<View, String> {
    // This reads the transition name set during onBindViewHolder, so it should be called after
    // binding.
    return Pair(this, this.getTransitionName());
  }

  /**
   * Shows the given tooltip view if the view model allows it; tapping it marks it as seen.
   */
  private fun showTooltip(view: View, tip: TooltipViewModel.Tooltip) {
    // This repeats the shouldShow check the caller made. On success it records the tip as visible
    // before wiring the tap that marks it seen.
    val vm = tooltipViewModel
    if (vm != null && vm.shouldShow(tip)) {
      Log.d("TOOLTIP", "vm.should ${tip.key} = true")
      view.visibility = View.VISIBLE
      // We've shown one, stop showing other tooltips
      vm.setVisible(tip)
      view.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
          // Tapping the tooltip records it as seen in the view model and hides only this view.
          vm?.setSeen(tip)
          view.visibility = View.GONE
        }
      })
    } else
      view.visibility = View.GONE
  }

}
