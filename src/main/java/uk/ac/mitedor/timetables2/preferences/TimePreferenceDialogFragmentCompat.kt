package uk.ac.mitedor.timetables2.preferences

import android.content.Context
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.TimePicker
import androidx.preference.PreferenceDialogFragmentCompat

/**
 * The dialog of a TimePreference: a TimePicker set to the stored time, whose choice is stored as
 * hour * 60 + minute when the dialog is confirmed.
 */
class TimePreferenceDialogFragmentCompat : PreferenceDialogFragmentCompat() {

    private lateinit var timePicker: TimePicker

    override fun onCreateDialogView(context: Context): View {
        timePicker = TimePicker(context)
        return timePicker
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        val minutes = (preference as TimePreference).time
        timePicker.setIs24HourView(DateFormat.is24HourFormat(requireContext()))
        timePicker.hour = minutes / 60
        timePicker.minute = minutes % 60
    }

    /**
     * Cancelling leaves the stored time as it was.
     */
    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            val minutes = timePicker.hour * 60 + timePicker.minute
            val timePreference = preference as TimePreference
            if (timePreference.callChangeListener(minutes)) {
                timePreference.time = minutes
            }
        }
    }

    companion object {
        /**
         * Create the dialog for the TimePreference with the given key.
         */
        fun newInstance(key: String): TimePreferenceDialogFragmentCompat {
            val fragment = TimePreferenceDialogFragmentCompat()
            val bundle = Bundle(1)
            bundle.putString(ARG_KEY, key)
            fragment.arguments = bundle
            return fragment
        }
    }
}
