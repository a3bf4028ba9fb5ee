/*
 * Timetable data observer whose onChanged does nothing with any update it receives.
 */
package uk.ac.mitedor.timetables2

import androidx.lifecycle.Observer
import uk.ac.mitedor.timetables2.data.TimetableData

internal object NoOpTimetableObserver : Observer<TimetableData> {
    override fun onChanged(t: TimetableData) {
        // no-op
    }
}
