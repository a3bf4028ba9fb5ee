/*
 * Function object returning the activity's view model store, read fresh from the activity on each
 * call.
 */
package uk.ac.mitedor.timetables2

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelStore

internal class ViewModelStoreProvider(private val activity: ComponentActivity) :
    () -> ViewModelStore {
    override fun invoke(): ViewModelStore {
        return activity.viewModelStore
    }

}
