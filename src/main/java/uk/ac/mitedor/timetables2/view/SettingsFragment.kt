/*
 * Shows the preference screen from R.xml.root_preferences and listens to the default
 * SharedPreferences for changes of "calSync". When calSync becomes false, for example because
 * SettingContainerFragment reset it after a denied permission, the listener unchecks the on-screen
 * switch so that it matches the stored value. The listener is registered in onCreatePreferences
 * and removed in onDestroy.
 */
package uk.ac.mitedor.timetables2.view

import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.preferences.PreferenceFragmentCustom

class SettingsFragment : PreferenceFragmentCustom() {
  // SharedPreferences holds its listeners only weakly, so the fragment keeps this one alive.
  private var calSyncListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    addPreferencesFromResource(R.xml.root_preferences)

    PreferenceManager.getDefaultSharedPreferences(requireContext())
        .registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
          if (key == "calSync") {
            // The default of true means that a missing key never unchecks the switch; only an
            // explicit false does.
            val enabled = sharedPreferences.getBoolean(key, true)
            if (!enabled) {
              // When sync gets turned off, switch the toggle off as well.
              (preferenceScreen.getPreference(0) as PreferenceCategory)
                  .getPreference(1).run {
                    (this as SwitchPreferenceCompat).isChecked = false
                  }
            }
          }
        }.also { calSyncListener = it })
  }

  override fun onDestroy() {
    PreferenceManager.getDefaultSharedPreferences(requireContext()).unregisterOnSharedPreferenceChangeListener(calSyncListener)
    super.onDestroy()
  }
}
