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

import uk.ac.mitedor.timetables2.data.Building

/**
 * The web service for the campus buildings (points of interest).
 */
class POIWebService(val ctx: Context) {

    val api: POIAPI
    val scope: CoroutineContext

    init {
        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BASIC

        val client = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .build()

        api = Retrofit.Builder()
            .baseUrl("https://services.example/poi/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(POIAPI::class.java)

        scope = Job() + Dispatchers.IO
    }

    /**
     * Get every building.
     */
    fun getBuildings(): LiveData<List<Building>> {
        val data = MutableLiveData<List<Building>>()
        // postValue is used because the result arrives off the main thread; on any exception the
        // LiveData never receives a value.
        CoroutineScope(scope).launch {
            try {
                data.postValue(api.getBuildings())
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
        return data
    }
}
