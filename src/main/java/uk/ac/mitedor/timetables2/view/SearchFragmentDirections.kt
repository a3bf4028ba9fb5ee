/*
 * Supplies navigation directions for the search screen through a holder that cannot be
 * instantiated, whose companion functions each wrap one action id.
 */
package uk.ac.mitedor.timetables2.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import uk.ac.mitedor.timetables2.R

/**
 * The private constructor leaves the companion as the only entry point.
 */
class SearchFragmentDirections private constructor() {
  companion object {
    /**
     * ActionOnlyNavDirections carries only the action id and an empty argument bundle, so these
     * directions pass no arguments to any destination.
     */
    fun actionToViewEventFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_to_viewEventFragment)

    fun actionToYearViewFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_to_yearViewFragment)

    fun actionToTermDatesFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_to_termDatesFragment)

    fun actionToVideosFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_to_videosFragment)

    fun actionToSettingsFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_to_settingsFragment)

    fun actionToNotificationFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_to_notificationFragment)

    fun actionSearchFragmentToSearchResultDetailFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_searchFragment_to_searchResultDetailFragment)
  }
}
