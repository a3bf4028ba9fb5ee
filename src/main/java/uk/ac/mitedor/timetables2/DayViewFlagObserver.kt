/*
 * Shows or hides the header's day-view menu item according to a boolean feature flag. When the
 * flag is true, the item becomes visible, and its click handler selects it, asks the calendar view
 * model to hide the calendar and closes the drawers.
 */
package uk.ac.mitedor.timetables2

import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Observer
import uk.ac.mitedor.timetables2.util.forEachChild

internal class DayViewFlagObserver(
    private val drawerLayout: ViewGroup,
    private val activity: MainActivity,
    private val header: ViewGroup
) : Observer<Boolean> {
    override fun onChanged(t: Boolean) {
        Log.d("FLAG", "MainActivity: Feature flag - show_day_view : $t")
        if (t) {
            header.findViewById<TextView>(R.id.menuDayView).setVisibility(View.VISIBLE)
            header.findViewById<TextView>(R.id.menuDayView).setOnClickListener {
                // Clearing every header child first leaves this item as the only selected one.
                header.forEachChild(ActionBarDeselect)
                header.findViewById<TextView>(R.id.menuDayView).setSelected(true)
                activity.calViewModel.hideCal()
                drawerLayout.findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
            }
        } else {
            header.findViewById<TextView>(R.id.menuDayView).setVisibility(View.GONE)
        }
    }
}
