/*
 * Fetches the device's notifications from a remote service and registers or unregisters the
 * device, through a Retrofit client built once in init. Each public method launches a coroutine on
 * the shared IO context and returns at once. The two fetch methods hand back a MutableLiveData
 * that is filled later by postValue, either with the server's list or with an empty list when
 * anything throws. Both fetch windows meet at today's midnight. Username and UUID come from
 * NotificationTokenManager, and dates go out as "yyyy-MM-dd HH:mm" strings.
 */
package uk.ac.mitedor.timetables2.retrofit

import android.content.Context
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import uk.ac.mitedor.timetables2.data.NotificationItem
import uk.ac.mitedor.timetables2.util.NotificationTokenManager
import uk.ac.mitedor.timetables2.util.setStartOfDay

class NotificationWebService {

    val api: NotificationsAPI

    init {
        val logging = HttpLoggingInterceptor()
        // BODY level logs the full requests and responses, including the query and form values
        // sent.
        logging.level = HttpLoggingInterceptor.Level.BODY

        val client = OkHttpClient.Builder()
                .addInterceptor(logging)
                .build()

        api = Retrofit.Builder()
            .baseUrl("https://alerts.example/api/services/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(NotificationsAPI::class.java)
    }

    /**
     * Every launch uses this context, so each coroutine is a child of the one Job, and cancelling
     * that Job would stop all pending calls.
     */
    val scope = Job() + Dispatchers.IO

    /**
     * The returned LiveData holds no value until the coroutine posts, and each call posts exactly
     * one value.
     */
    fun getTodaysNotifications(ctx: Context) : LiveData<List<NotificationItem>> {
        val notifications = MutableLiveData<List<NotificationItem>>()

        val startTime = Calendar.getInstance()
        val endTime = Calendar.getInstance()

        startTime.setStartOfDay()
        endTime.setStartOfDay()
        // The window runs from 00:00 today to 00:00 tomorrow, so a day D gives "D 00:00" and "D+1
        // 00:00".
        endTime.add(Calendar.DAY_OF_YEAR, 1)

        CoroutineScope(scope).launch {
            val tokenManager = NotificationTokenManager.getInstance(ctx)
            try {
                val response = api.getPeriodNotifications(
                    tokenManager.getUsername(),
                    tokenManager.getUUID(),
                    startTime.formatDate(),
                    endTime.formatDate())
                // postValue is used because this runs on an IO thread, and setValue must be called
                // on the main thread.
                notifications.postValue(response)
            } catch (e: Exception) {
                // just return no notifications
                notifications.postValue(emptyList())
            }
        }
        return notifications
    }

    fun getOlderNotifications(ctx: Context) : LiveData<List<NotificationItem>> {
        val startTime = Calendar.getInstance()
        val endTime = Calendar.getInstance()

        // The set(2016, Calendar.JANUARY, 1) below changes only the date fields, so the start keeps
        // this midnight. The end stays at 00:00 today, where the today window starts.
        startTime.setStartOfDay()
        endTime.setStartOfDay()

        // fetch everything from the start of 2016 up to today
        startTime.set(2016, Calendar.JANUARY, 1)
        val notifications = MutableLiveData<List<NotificationItem>>()

        CoroutineScope(scope).launch {
            try {
                // Here getInstance sits inside the try, so a failure there also yields an empty
                // list; at the matching line in getTodaysNotifications it sits outside the try.
                val tokenManager = NotificationTokenManager.getInstance(ctx)
                val response =
                    api.getPeriodNotifications(
                        tokenManager.getUsername(),
                        tokenManager.getUUID(),
                        startTime.formatDate(),
                        endTime.formatDate()
                    )
                notifications.postValue(response)
            } catch (e: Exception) {
                // just return no notifications.
                notifications.postValue(emptyList())
            }
        }
        return notifications
    }

    /**
     * Fire-and-forget: nothing reaches the caller, and failures are only printed.
     */
    fun register(username: String, id: String, token: String) {
        CoroutineScope(scope).launch {
            Log.d("API", "Register $username $id")
            try {
                // The String returned by the server is discarded.
                api.registerUser(username, id, token)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    fun unRegister(username: String, id: String, token: String) {
        CoroutineScope(scope).launch {
            Log.d("API", "UnRegister $username $id")

            try {
                api.unRegisterUser(username, id, token)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    /**
     * A new formatter is built for each call because SimpleDateFormat is not thread-safe and calls
     * may run on several IO threads. The time is formatted in the device's default time zone, and
     * Locale.ENGLISH keeps the digits ASCII whatever the device locale is.
     */
    private fun Calendar.formatDate(): String {
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH)
        return formatter.format(this.time)
    }
}
