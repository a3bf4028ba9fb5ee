/*
 * Sets the given view's selected state to false when invoked.
 */
package uk.ac.mitedor.timetables2

import android.view.View

internal object OnResumeDeselectSecond : (View) -> Unit {
    override fun invoke(view: View) {
        view.setSelected(false)
    }

}
