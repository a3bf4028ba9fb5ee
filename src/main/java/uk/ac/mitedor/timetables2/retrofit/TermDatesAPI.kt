package uk.ac.mitedor.timetables2.retrofit

import retrofit2.http.GET
import retrofit2.http.Path

import uk.ac.mitedor.timetables2.data.TermDatesRaw

interface TermDatesAPI {

    /**
     * The weeks of one academic year, named by the key CalendarViewModel builds.
     */
    @GET("{year}")
    suspend fun getTermDates(@Path("year") year: String): List<TermDatesRaw>

}
