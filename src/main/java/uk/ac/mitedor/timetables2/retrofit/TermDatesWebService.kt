package uk.ac.mitedor.timetables2.retrofit

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import uk.ac.mitedor.timetables2.data.TermDatesRaw

/**
 * The web service for the term dates of an academic year.
 */
class TermDatesWebService(val ctx: Context) {

    val api: TermDatesAPI
    val scope: CoroutineContext

    init {
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BASIC

        val client = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .build()

        api = Retrofit.Builder()
            .baseUrl("https://services.example/termdates/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(TermDatesAPI::class.java)

        scope = Job() + Dispatchers.IO
    }

    /**
     * Get the term dates of one academic year.
     * @param yr the year key, as CalendarViewModel builds it
     */
    fun getTermDates(yr: String): LiveData<List<TermDatesRaw>> {
        val data = MutableLiveData<List<TermDatesRaw>>()
        // postValue is used because the result arrives off the main thread; on any exception the
        // LiveData never receives a value.
        CoroutineScope(scope).launch {
            try {
                data.postValue(api.getTermDates(yr))
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return data
    }
}
