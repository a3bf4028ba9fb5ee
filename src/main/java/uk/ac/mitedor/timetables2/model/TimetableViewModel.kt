/*
 * Gives screens the TimetableItem DAO from TimetableDatabase, held for the ViewModel's lifetime.
 */
package uk.ac.mitedor.timetables2.model

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class TimetableViewModel(val app: Application): AndroidViewModel(app) {
    val timetable = TimetableDatabase.getDatabase(app).TimetableItemDao()
}
