package uk.ac.mitedor.timetables2.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import uk.ac.mitedor.timetables2.model.OfflineViewModel

/**
 * Creates an OfflineViewModel, which needs a context for the connectivity service.
 */
class OfflineViewModelFactory(private val ctx: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return OfflineViewModel(ctx) as T
    }
}
