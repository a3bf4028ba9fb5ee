package uk.ac.mitedor.timetables2.model

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import java.util.Date

/**
 * The view model used for the timetable.
 */
class DayViewModel(val app: Application): AndroidViewModel(app) {
    private val db: TimetableItemDao = TimetableDatabase.getDatabase(app).TimetableItemDao()

    /**
     * Get all items due on date
     */
    fun getDay(date: Date): LiveData<List<TimetableItem>> {
        // Each call returns a separate LiveData from the DAO for that date, and this ViewModel
        // holds none of them.
        return db.getItemsForDate(date)
    }
}
