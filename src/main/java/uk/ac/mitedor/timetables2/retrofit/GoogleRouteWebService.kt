/*
 * Fetches walking routes from the Google Maps Directions API and delivers them as LiveData. The
 * constructor puts a logging interceptor and RequestSigner into one OkHttp client, and builds a
 * Retrofit GoogleRouteAPI on that client. getRoute formats both points, calls that API on an IO
 * coroutine and posts the result. RequestSigner drops the scheme and host from each URL, signs the
 * rest with HMAC-SHA1 and appends the signature.
 */
package uk.ac.mitedor.timetables2.retrofit

import android.content.Context
import android.util.Base64
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.android.gms.maps.model.LatLng

import java.nio.charset.Charset

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.data.google.GoogleRoute

/**
 * The web service for Google routes.
 */
class GoogleRouteWebService(val ctx: Context) {

    val api: GoogleRouteAPI
    val scope: CoroutineContext

    init {

        val interceptor = HttpLoggingInterceptor()
        interceptor.level = HttpLoggingInterceptor.Level.BASIC

        // Interceptors run in the order they are added, so the logger records each URL before
        // RequestSigner appends the signature.
        val client = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .addInterceptor(RequestSigner(ctx))
            .build()

        api = Retrofit.Builder()
            .baseUrl("https://maps.googleapis.com")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(GoogleRouteAPI::class.java)

        // Every getRoute coroutine shares this one Job and runs on IO threads.
        scope = Job() + Dispatchers.IO

    }

    /**
     * Get a walking route between two points.
     * @param from the start point
     * @param to the end point
     */
    fun getRoute(from: LatLng,to: LatLng): LiveData<GoogleRoute> {
        // Returned at once and filled later; if anything in the request throws, the exception is
        // only printed and this LiveData gets no value.
        val data = MutableLiveData<GoogleRoute>()
        CoroutineScope(scope).launch {

            try {
                // This gives text such as 51.5,-0.12. The origin and destination parameters are
                // declared encoded, so Retrofit sends the comma unescaped and the signer signs the
                // URL exactly as sent.
                val o=from.latitude.toString()+","+from.longitude.toString()
                val d=to.latitude.toString()+","+to.longitude.toString()
                val cli=ctx.getString(R.string.route_client)

                val result= api.getRoute(o,d,"walking",cli)
                // postValue is used because this runs on an IO thread.
                data.postValue(result)
            }
            catch (ex: Exception) {
                ex.printStackTrace()
            }


        }
        return data
    }

    /**
     * A request signer to add the correct signature to the end of the request.
     */
    private class RequestSigner(val ctx: Context): Interceptor {

        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            Log.d("INTERCEPT","Removing %3D from the end.")
            val unsignedUrl=request.url.toString()
            val regex= Regex("^.*com")
            val signablePart=regex.replace(unsignedUrl, "")
            Log.d("INTERCEPT","Signable part= "+signablePart)
            val signature=hmac(ctx.getString(R.string.route_secret),signablePart)
            val fullURL=unsignedUrl+"&signature="+signature
            Log.d("INTERCEPT","old "+unsignedUrl)
            Log.d("INTERCEPT","new "+fullURL)
            val signedRequest = Request.Builder()
                .url(fullURL)
                .build()
            return chain.proceed(signedRequest)
        }

        /**
         * Google's HMAC solver.
         * @param key the KEY from the project
         * @param value the URL with everytjing before "com" removed
         */
        private fun hmac(key: String, value: String): String {
            try {
                val charset= Charset.forName("UTF-8")
                // Decodes the Base64 key from resources into the raw HMAC-SHA1 key bytes.
                val realKey: ByteArray = Base64.decode(key,Base64.DEFAULT)
                val mac: Mac = Mac.getInstance("HmacSHA1")
                val secret = SecretKeySpec(realKey, "HmacSHA1")
                mac.init(secret)
                val bytes=value.toByteArray(charset)
                val digest = mac.doFinal(bytes)
                // URL-safe Base64 uses '-' and '_' instead of '+' and '/', so the signature can go
                // into a query string.
                val sig=Base64.encodeToString(digest,Base64.URL_SAFE)
                Log.d("HMAC","Encoding url "+value+", sig="+sig)
                return sig
            } catch (e: Exception) {
                Log.e("TAG", "Exception [${e.message}]", e)
            }
            return ""
        }


    }

}
