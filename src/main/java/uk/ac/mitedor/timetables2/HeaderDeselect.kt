/*
 * Clears the selected state of each view it is applied to.
 */
package uk.ac.mitedor.timetables2

import android.view.View

internal object HeaderDeselect : (View) -> Unit {
    override fun invoke(view: View) {
        view.setSelected(false)
    }

}
