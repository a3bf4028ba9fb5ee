package uk.ac.mitedor.timetables2.preferences

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import androidx.preference.DialogPreference

/**
 * A preference holding a time of day as minutes after midnight, e.g. 480 for 08:00. It is edited
 * in TimePreferenceDialogFragmentCompat, which PreferenceFragmentCustom shows for it.
 */
class TimePreference(context: Context, attrs: AttributeSet?) : DialogPreference(context, attrs) {

    /**
     * Minutes after midnight; setting it also stores it under the preference's key.
     */
    var time: Int = 480
        set(value) {
            field = value
            persistInt(value)
        }

    override fun onGetDefaultValue(a: TypedArray, index: Int): Any {
        return a.getInt(index, 480)
    }

    /**
     * A stored value wins over the default; with neither, 08:00 is used as elsewhere in the app.
     */
    override fun onSetInitialValue(defaultValue: Any?) {
        time = getPersistedInt(defaultValue as? Int ?: 480)
    }
}
