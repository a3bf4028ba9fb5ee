package uk.ac.mitedor.timetables2.retrofit

import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Path

import uk.ac.mitedor.timetables2.data.TimetableData
import uk.ac.mitedor.timetables2.data.TokenResult

/**
 * The API of the timetable service. A non-2xx answer makes the suspend call throw an
 * HttpException, whose error body holds a TimetableApiError.
 */
interface TimetablesAPI {

    /**
     * Exchanges a username and password for a client token. auth is made by
     * TimetablesUtils.genAuthHeader from the same username and timestamp.
     */
    @GET("token")
    suspend fun getUserToken(@Header("X-Username") username: String,
                             @Header("X-Timestamp") timestamp: String,
                             @Header("Authorization") auth: String): TokenResult

    /**
     * type is "staff", "student/pgr" or "student"; encoded=true keeps the slash of "student/pgr"
     * as a path separator.
     */
    @GET("{type}/{username}")
    suspend fun getTimetables(@Path("type", encoded = true) type: String,
                              @Path("username") username: String,
                              @Header("X-Client-Token") clientToken: String,
                              @Header("X-Timestamp") timestamp: String,
                              @Header("X-Hash") hash: String): TimetableData
}
