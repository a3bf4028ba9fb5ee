/*
 * Declares the notification endpoints relative to the base URL set in NotificationWebService. They
 * fetch notification lists and create or delete a device user. All of them are suspend functions,
 * so they run inside coroutines, and HTTP or parse failures surface as exceptions to the caller.
 */
package uk.ac.mitedor.timetables2.retrofit

import uk.ac.mitedor.timetables2.data.NotificationItem

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface NotificationsAPI {

    @GET("getnotifications")
    suspend fun getAllNotifications(
        @Query("username") username: String,
        @Query("DeviceID") deviceId: String,
        @Query("AccessKey") key: String = "YOUR_ACCESS_KEY"
    ) : List<NotificationItem>

    /**
     * startdate is nullable, and Retrofit leaves out a query parameter whose value is null, so a
     * null start sends only the end date.
     */
    @GET("getnotifications")
    suspend fun getPeriodNotifications(
        @Query("username") username: String,
        @Query("deviceid") deviceId: String,
        @Query("startdate") startTime: String?,
        @Query("enddate") endTime: String,
        @Query("accesskey") key: String = "YOUR_ACCESS_KEY"
    ) : List<NotificationItem>

    @POST("createandroiduser")
    @FormUrlEncoded
    suspend fun registerUser(@Field("Username") username: String?,
                                        @Field("PushToken") token: String?,
                                        @Field("DeviceID") deviceId: String?,
                                        @Field("AccessKey") key: String = "YOUR_ACCESS_KEY"
    ) : String

    @POST("deleteandroiduser")
    @FormUrlEncoded
    suspend fun unRegisterUser(@Field("Username") username: String?,
                                        @Field("PushToken") token: String?,
                                        @Field("DeviceID") deviceId: String?,
                                        @Field("AccessKey") key: String = "YOUR_ACCESS_KEY"
    ) : String

}
