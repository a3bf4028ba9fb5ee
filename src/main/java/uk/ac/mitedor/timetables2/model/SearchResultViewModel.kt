/*
 * Holds search result items as LiveData; setItems replaces the whole list by assigning value, so
 * it must be called on the main thread.
 */
package uk.ac.mitedor.timetables2.model

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * Viewmodel for managing search results.
 */
class SearchResultViewModel: ViewModel() {

    private val itemList = MutableLiveData<List<TimetableItem>>()
    val items: LiveData<List<TimetableItem>>
        get() = itemList

    fun setItems(items: List<TimetableItem>) {
        itemList.value = items
    }

}
