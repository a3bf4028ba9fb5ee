package uk.ac.mitedor.timetables2.factory

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import uk.ac.mitedor.timetables2.model.TooltipViewModel

/**
 * Creates a TooltipViewModel, which needs a context for the preferences holding the seen flags.
 */
class TooltipViewModelFactory(private val ctx: Context) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return TooltipViewModel(ctx) as T
    }
}
