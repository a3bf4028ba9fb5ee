/*
 * Provides navigation actions as NavDirections for a NavController, each wrapping one action id
 * from R and carrying no arguments.
 */
package uk.ac.mitedor.timetables2.view

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import uk.ac.mitedor.timetables2.R

/**
 * The private constructor leaves the companion's factory functions as the only way to use this
 * class.
 */
class VideosFragmentDirections private constructor() {
  companion object {
    /**
     * ActionOnlyNavDirections carries only the action id and an empty arguments bundle.
     */
    fun actionToNotificationFragment(): NavDirections {
      return ActionOnlyNavDirections(R.id.action_to_notificationFragment)
    }

    fun actionToYearViewFragment(): NavDirections {
      return ActionOnlyNavDirections(R.id.action_to_yearViewFragment)
    }

    fun actionToTermDatesFragment(): NavDirections {
      return ActionOnlyNavDirections(R.id.action_to_termDatesFragment)
    }

    fun actionToSearchFragment(): NavDirections {
      return ActionOnlyNavDirections(R.id.action_to_searchFragment)
    }

    fun actionToSettingsFragment(): NavDirections {
      return ActionOnlyNavDirections(R.id.action_to_settingsFragment)
    }
  }
}
