/*
 * Provides the navigation actions that lead from the calendar container to the other screens. Each
 * function wraps an action id from R in ActionOnlyNavDirections, to be passed to
 * NavController.navigate. The private constructor means the companion functions are the only way
 * to get these actions.
 */
package uk.ac.mitedor.timetables2.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import uk.ac.mitedor.timetables2.R

class CalContainerFragmentDirections private constructor() {
    companion object {
        /**
         * ActionOnlyNavDirections carries no arguments, so the destination fragment receives an
         * empty argument bundle.
         */
        fun actionToViewEventFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_to_viewEventFragment)

        fun actionToSearchFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_to_searchFragment)

        fun actionToYearViewFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_to_yearViewFragment)

        fun actionToTermDatesFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_to_termDatesFragment)

        fun actionToVideosFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_to_videosFragment)

        fun actionToSettingsFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_to_settingsFragment)

        fun actionToNotificationFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_to_notificationFragment)
    }
}
