package uk.ac.mitedor.timetables2.model

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import uk.ac.mitedor.timetables2.data.Building
import uk.ac.mitedor.timetables2.retrofit.POIWebService

/**
 * The BuildingViewModel is used to get Building data from the POIWebService.
 */
class BuildingViewModel: ViewModel() {
    /**
     * Pass in the context as an argument
     */
    fun buildings(ctx: Context): LiveData<List<Building>> {
        // A new POIWebService is built on every call, and this ViewModel keeps no cached result.
        return POIWebService(ctx).getBuildings()
    }
}
