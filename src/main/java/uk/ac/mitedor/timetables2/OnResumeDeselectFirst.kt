/*
 * Clears the selected state of any view handed to it.
 */
package uk.ac.mitedor.timetables2

import android.view.View

internal object OnResumeDeselectFirst : (View) -> Unit {
    override fun invoke(view: View) {
        view.setSelected(false)
    }

}
