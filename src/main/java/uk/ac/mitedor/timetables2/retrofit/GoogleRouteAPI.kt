/*
 * Retrofit endpoint for the Directions JSON API: the four arguments become query parameters, and
 * the JSON reply is converted into a GoogleRoute.
 */
package uk.ac.mitedor.timetables2.retrofit

import retrofit2.http.GET
import retrofit2.http.Query

import uk.ac.mitedor.timetables2.data.google.GoogleRoute

/**
 * The API processor for services.
 */
interface GoogleRouteAPI {

    @GET("/maps/api/directions/json")
    suspend fun getRoute(@Query("origin",encoded=true)from: String,@Query("destination",encoded=true) to: String,@Query("mode") mode: String,@Query("client") clientID: String): GoogleRoute

}
