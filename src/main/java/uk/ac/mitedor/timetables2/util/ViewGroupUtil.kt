package uk.ac.mitedor.timetables2.util

import android.view.View
import android.view.ViewGroup

/**
 * Runs the action on each direct child, in order; grandchildren are not visited.
 */
fun ViewGroup.forEachChild(action: (View) -> Unit) {
    for (i in 0 until childCount) {
        action(getChildAt(i))
    }
}

/**
 * Clears the overlay of this group and of every group below it, removing views a transition left
 * drawn there.
 */
fun ViewGroup.recurseTreeRemoveOverlay() {
    overlay.clear()
    forEachChild { child ->
        if (child is ViewGroup) {
            child.recurseTreeRemoveOverlay()
        }
    }
}
