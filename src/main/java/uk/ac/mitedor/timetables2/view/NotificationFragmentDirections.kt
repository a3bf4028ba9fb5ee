/*
 * Navigation actions available from the notification screen. Each function wraps one action id in
 * an ActionOnlyNavDirections, which carries no arguments, and the result is passed to a
 * NavController to move to the target screen. The private constructor leaves the companion
 * functions as the only entry point.
 */
package uk.ac.mitedor.timetables2.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import uk.ac.mitedor.timetables2.R

class NotificationFragmentDirections private constructor() {
    companion object {
        fun actionToViewEventFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_to_viewEventFragment)

        fun actionToSearchFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_to_searchFragment)

        fun actionToYearViewFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_to_yearViewFragment)

        fun actionToTermDatesFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_to_termDatesFragment)

        fun actionToVideosFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_to_videosFragment)

        fun actionToSettingsFragment(): NavDirections =
            ActionOnlyNavDirections(R.id.action_to_settingsFragment)
    }
}
