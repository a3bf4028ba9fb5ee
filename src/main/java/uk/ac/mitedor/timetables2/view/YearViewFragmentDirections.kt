/*
 * Supplies five argument-free navigation actions from the year view, each wrapping one action id
 * from the generated R class in ActionOnlyNavDirections for a NavController to follow.
 */
package uk.ac.mitedor.timetables2.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import uk.ac.mitedor.timetables2.R

/**
 * The private constructor leaves the companion functions as the only way to get these actions.
 */
class YearViewFragmentDirections private constructor() {
    companion object {
        fun actionToNotificationFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_to_notificationFragment)

        fun actionToTermDatesFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_to_termDatesFragment)

        fun actionToVideosFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_to_videosFragment)

        fun actionToSearchFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_to_searchFragment)

        fun actionToSettingsFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_to_settingsFragment)

    }
}
