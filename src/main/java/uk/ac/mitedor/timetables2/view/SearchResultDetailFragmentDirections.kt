/*
 * Supplies navigation directions for a fixed set of destinations: each companion function wraps
 * one action id from R in an ActionOnlyNavDirections, which carries no arguments. The private
 * constructor leaves the companion functions as the only entry point.
 */
package uk.ac.mitedor.timetables2.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import uk.ac.mitedor.timetables2.R

class SearchResultDetailFragmentDirections private constructor() {
  companion object {
    /**
     * Each call returns a new object; NavController.navigate with it throws at runtime if the
     * action id is not reachable from the current destination in the navigation graph.
     */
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
