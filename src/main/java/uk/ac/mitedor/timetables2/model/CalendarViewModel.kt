package uk.ac.mitedor.timetables2.model

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import android.view.View
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.prolificinteractive.materialcalendarview.CalendarDay
import java.util.Calendar
import kotlinx.coroutines.launch
import uk.ac.mitedor.timetables2.data.TermDatesRaw
import uk.ac.mitedor.timetables2.retrofit.TermDatesWebService

/**
 * Contains the live data that is shared across the calendar and timetable
 * activities. Also contains some static data (i.e. term dates) that is frequently used.
 * @property cal A Calendar instance for checking what the date is.
 * @property termDatesRaw Contains the term dates for the current academic year.
 */
class CalendarViewModel(val app: Application): AndroidViewModel(app) {
    /**
     * The currently selected day (highlighted in the calendar view). A Calendar object is used
     * instead of the normal Date format as this contains extra methods for manipulating dates.
     */
    val selectedDay = MutableLiveData<Calendar>()

    /**
     * Also the currently selected day (highlighted in the calendar view), this time in a
     * CalendarDay format. CalendarDay is used by the MaterialCalendar library, so it is needed to
     * make setting the selected day easier.
     */
    val selectedMonth: MutableLiveData<CalendarDay> = MutableLiveData()

    /**
     * The selected item in the timetable.
     */
    val selectedItem: MutableLiveData<TimetableItem> = MutableLiveData()

    /**
     * Stores a search term
     */
    val searchTerm = MutableLiveData<String>()

    /**
     * Database connection with DAO methods
     */
    private val db: TimetableItemDao = TimetableDatabase.getDatabase(app).TimetableItemDao()

    /**
     * Stores the list of events for the selectedDay. Fetched directly from the database
     */
    val timetableEvents = MutableLiveData<List<TimetableItem>>()

    /**
     * The list of all events in the database, auto updates
     */
    val allEvents = db.allItems

    /**
     * Reactively set to VISIBLE or GONE to show or hide the month calendar view.
     */
    val calendarVisibility = MutableLiveData(View.VISIBLE)

    /**
     * Reactively updates when permission is granted.
     */
    val permissionResult = MutableLiveData<Boolean>()

    // Calendar instance for checking what the date is
    private val cal: Calendar = Calendar.getInstance()


    /**
     * The raw term dates, retrieved from TermDatesWebService
     * @see TermDatesWebService
     */
    val termDatesRaw: LiveData<List<TermDatesRaw>>

    init {
        val calRef = Calendar.getInstance()
        // January to August belong to the academic year that began the previous year.
        if (calRef[Calendar.MONTH] < Calendar.SEPTEMBER) { // If the current month is before Sept, then the semester started last year
            calRef.add(Calendar.YEAR, -1) // Start online year at the correct point
        }
        val y1 = calRef[Calendar.YEAR].toString()
        calRef.add(Calendar.YEAR, 1) // add 1 to get the next year.
        // The key is the start year followed by the next year minus 2000, so start year N gives N
        // then N+1−2000. That part is two digits only while the next year is 2010–2099.
        val yr = y1 + (calRef[Calendar.YEAR] - 2000) // Two-digit form of the next year

        // Term dates are requested once, when the ViewModel is created, so the year key does not
        // roll over while it lives.
        termDatesRaw = TermDatesWebService(app.baseContext).getTermDates(yr)
    }

    /**
     * Settings, including whether the month calendar view is shown
     */
    private val pref: SharedPreferences = app.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Change the selected day and update.
     * Database call happens in a co-routine
     * @param day The calendar object of the day to select
     */
    fun selectDay(day: Calendar) {
        // Trigger update events for everything that needs to know that selectedDay has changed
        selectedDay.postValue(day)

        // CalendarDay months are 1-based while Calendar.MONTH is 0-based, hence the +1.
        selectedMonth.postValue(CalendarDay.from(day[Calendar.YEAR], day[Calendar.MONTH]+1, day[Calendar.DAY_OF_MONTH]))

        // Start retrieving data from the database in the background, update when it arrives
        viewModelScope.launch {
            // This runs in viewModelScope, so the query is cancelled if the ViewModel is cleared
            // before it returns.
            timetableEvents.postValue(db.getItemsForDateSuspend(day.time))
        }
    }

    /**
     * Update the selected item on the timetable.
     * @param item The item to select.
     */
    fun selectItem(item: TimetableItem) {
        // postValue delivers on the main thread later, so selectedItem.value may still hold the
        // old item right after this call.
        selectedItem.postValue(item)
    }

    /**
     * Hide the MaterialCalendar view and store this in shared preferences.
     */
    fun hideCal() {
        Log.d("CALVIS", "Hide")
        calendarVisibility.postValue(View.GONE)
        // apply() writes the showMonth flag to the "settings" file in the background.
        val editor = pref.edit()
        editor.putBoolean("showMonth", false)
        editor.apply()
        // Re-posts the current day so its observers fire again after the layout change. If no day
        // is selected yet, they receive null.
        selectedDay.postValue(selectedDay.value)
    }
    /**
     * Show the MaterialCalendar view and store this in shared preferences.
     */
    fun showCal() {
        Log.d("CALVIS", "Show")
        val editor = pref.edit()
        editor.putBoolean("showMonth", true)
        editor.apply()
        calendarVisibility.postValue(View.VISIBLE)
        selectedDay.postValue(selectedDay.value)
    }

    /**
     * Set the search term and update calendar view to match.
     * @param term The string to search with.
     */
    fun search(term: String) {
        searchTerm.postValue(term)
    }

}
