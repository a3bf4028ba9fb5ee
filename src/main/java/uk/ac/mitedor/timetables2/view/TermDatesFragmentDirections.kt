/*
 * Supplies navigation directions for a fixed set of destinations; each companion function returns
 * an ActionOnlyNavDirections around one R action id and carries no arguments.
 */
package uk.ac.mitedor.timetables2.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import uk.ac.mitedor.timetables2.R

class TermDatesFragmentDirections private constructor() {
  companion object {
    /**
     * Passing the result to NavController.navigate throws if the id has no matching action from
     * the current destination.
     */
    fun actionToNotificationFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_to_notificationFragment)

    fun actionToYearViewFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_to_yearViewFragment)

    fun actionToVideosFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_to_videosFragment)

    fun actionToSearchFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_to_searchFragment)

    fun actionToSettingsFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_to_settingsFragment)
  }
}
