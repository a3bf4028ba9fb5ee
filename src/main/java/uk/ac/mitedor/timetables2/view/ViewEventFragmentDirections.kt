/*
 * Supplies one navigation action, to the search screen, as NavDirections that carry no arguments.
 */
package uk.ac.mitedor.timetables2.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import uk.ac.mitedor.timetables2.R

class ViewEventFragmentDirections private constructor() {
    companion object {
        fun actionToSearchFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_to_searchFragment)
    }
}
