/*
 * Shows the app's settings from root_preferences. A TimePreference opens a custom time dialog, and
 * every other preference uses the standard dialog. On pause, the daily alarm is cancelled and
 * NotificationMarshaller re-sorts today's alarms, so edited settings take effect.
 */
package uk.ac.mitedor.timetables2.preferences

import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.alarms.DailyAlarm
import uk.ac.mitedor.timetables2.util.NotificationMarshaller

@Suppress("unused")
open class PreferenceFragmentCustom: PreferenceFragmentCompat() {
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.root_preferences)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        // If building the time dialog throws, f stays null and the superclass shows its default
        // dialog instead.
        val f: DialogFragment? = when (preference) {
            is TimePreference -> try {
                TimePreferenceDialogFragmentCompat.newInstance(preference.key)
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            else -> null
        }

        if (f != null) {
            // The target fragment links the dialog back to this fragment.
            f.setTargetFragment(this, 0)
            // The tag matches the one the androidx preference fragment uses for its own dialogs.
            f.show(parentFragmentManager, "androidx.preference.PreferenceFragment.DIALOG")
        } else
            super.onDisplayPreferenceDialog(preference)
    }

    override fun onPause() {
        super.onPause()

        // Setup the new alarms/notifications based on the updated settings
        DailyAlarm.getInstance(requireContext()).cancelDailyAlarm()
        NotificationMarshaller(requireContext()).sortTodaysAlarms()
    }
}
