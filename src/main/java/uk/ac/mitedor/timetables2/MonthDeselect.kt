/*
 * Clears the selected state of the view it receives.
 */
package uk.ac.mitedor.timetables2

import android.view.View

internal object MonthDeselect : (View) -> Unit {
    override fun invoke(view: View) {
        view.setSelected(false)
    }
}
