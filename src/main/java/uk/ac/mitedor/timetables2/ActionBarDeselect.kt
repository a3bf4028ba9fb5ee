/*
 * Clears the selected state of whatever view it is given.
 */
package uk.ac.mitedor.timetables2

import android.view.View

internal object ActionBarDeselect : (View) -> Unit {
    override fun invoke(view: View) {
        view.setSelected(false)
    }
}
