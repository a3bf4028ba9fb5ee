/*
 * Declares the Retrofit call that fetches buildings, sending API version header 2.
 */
package uk.ac.mitedor.timetables2.retrofit

import retrofit2.http.GET
import retrofit2.http.Headers

import uk.ac.mitedor.timetables2.data.Building

interface POIAPI {

    @GET("Pois?type=building")
    @Headers("x-api-version: 2")
    suspend fun getBuildings ( ) : List<Building>

}
