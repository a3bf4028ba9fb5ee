/*
 * Logs each observed value, which must be a String or the cast throws.
 */
package uk.ac.mitedor.timetables2

import android.util.Log
import androidx.lifecycle.Observer

class SearchTermObserver<T> : Observer<T> {

    override fun onChanged(t: T) {
        Log.d("SEARCH", "Search term is ${t as String}")
    }

}
