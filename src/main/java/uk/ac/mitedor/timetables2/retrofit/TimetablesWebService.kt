/*
 * Wraps a Retrofit client for the timetable web service, covering login-token retrieval and
 * timetable downloads. Login sends a timestamp and a generated auth header, then caches the
 * returned token as JSON in the "usertoken" shared preferences. Timetable calls instead read the
 * token from the AccountManager, pick an endpoint path from the user type, and sign the request
 * with a hash header built from the account name and timestamp. The async variants run on one
 * shared Job plus IO context and report through LiveData or error callbacks, while the direct
 * variants suspend or block their caller. Downloaded timetables are written to the database, and
 * the async path also reschedules today's notifications.
 */
package uk.ac.mitedor.timetables2.retrofit

import android.accounts.AccountManager
import android.content.Context
import android.os.Bundle
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.gson.Gson

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import uk.ac.mitedor.timetables2.data.TimetableApiError
import uk.ac.mitedor.timetables2.data.TimetableData
import uk.ac.mitedor.timetables2.data.TokenResult
import uk.ac.mitedor.timetables2.util.NotificationMarshaller
import uk.ac.mitedor.timetables2.util.TimetableDataUtils

class TimetablesWebService(val ctx : Context) {

    val am = AccountManager.get(ctx)
    val api : TimetablesAPI
    /**
     * Created once per instance, so every CoroutineScope(scope) built below shares this single
     * parent Job.
     */
    val scope: CoroutineContext = Job() + Dispatchers.IO

    enum class TimeTableError(val errorType: String) {TIMESTAMP("timestamp"), INVALID("token"), UNKNOWN("")}

    init {
        val interceptor = HttpLoggingInterceptor()
        // HEADERS logs request and response lines with their headers, never bodies; the
        // credential headers show only as redacted.
        interceptor.level = HttpLoggingInterceptor.Level.HEADERS
        // redactHeader masks the values of these named headers in the log output.
        listOf("Authorization", "X-Client-Token", "X-Hash").forEach { interceptor.redactHeader(it) }

        val client = OkHttpClient.Builder()
            .addInterceptor(interceptor)
            .build()

        // Gson converts response bodies into the data classes that the TimetablesAPI methods
        // return.
        api = Retrofit.Builder().baseUrl("https://services.liv.ac.uk/timetable/").client(client)
                            .addConverterFactory(GsonConverterFactory.create())
                            .build().create(TimetablesAPI::class.java)



    }

    /**
     * True when at least one account of the app's type exists; this does not check whether its
     * token is still valid.
     */
    fun haveUserToken() : Boolean {

        val accounts = am.getAccountsByType("uk.ac.mitedor")
        return accounts.isNotEmpty()

    }

    /**
     * When nothing is cached, the default "{}" is parsed, so the returned TokenResult carries no
     * values from the cache.
     */
    fun getCachedToken() : TokenResult {

        return Gson().fromJson(ctx.getSharedPreferences("usertoken", Context.MODE_PRIVATE).getString("usertoken", "{}"), TokenResult::class.java)

    }

    /**
     * Returns the LiveData at once, and the coroutine posts to it later, so the caller must
     * observe it to get the token.
     */
    fun getUserToken(username: String, password: String): LiveData<TokenResult> {

        val result = MutableLiveData<TokenResult>()

        CoroutineScope(scope).launch {

            try {

                // One timestamp value goes both into the request and into the auth header, so the
                // two always agree.
                val timestamp = TimetablesUtils.getTimestamp()
                val token = api.getUserToken(
                    username,
                    timestamp,
                    TimetablesUtils.genAuthHeader(
                        username,
                        password,
                        timestamp
                    )
                )

                // store the username alongside the token
                token.username = username

                // cache user token
                ctx.getSharedPreferences("usertoken", Context.MODE_PRIVATE).edit().putString("usertoken",
                    Gson().toJson(token)).apply()

                // postValue is needed because this runs on a background thread. On failure null is
                // posted, so observers still fire.
                result.postValue(token)

            } catch (e: Exception) {

                result.postValue(null)

                e.printStackTrace()
            }

        }

        return result

    }

    enum class LoginError{UNAUTH, TIME}

    /**
     * Returns the token, or null on any failure; errorHandler is called only for HTTP errors, and
     * other exceptions just return null.
     */
    suspend fun getUserTokenDirect(username: String, password: String, errorHandler: ((LoginError) -> Unit)? = null): TokenResult? {


        try {

            val timestamp = TimetablesUtils.getTimestamp()
            val token = api.getUserToken(
                username,
                timestamp,
                TimetablesUtils.genAuthHeader(
                    username,
                    password,
                    timestamp
                )
            )

            // store the username alongside the token
            token.username = username

            // cache user token
            ctx.getSharedPreferences("usertoken", Context.MODE_PRIVATE).edit().putString("usertoken",
                Gson().toJson(token)).apply()

            return token

        } catch (e: Exception) {

            if ( e is HttpException ) {
                Log.e("login", "httpexception", e)

                // A missing error body falls back to errorType "unknown", which ends up as UNAUTH;
                // Gson returns null for an empty body, which is why err is null-checked.
                val err = Gson().fromJson(
                    e.response()?.errorBody()?.string() ?: "{\"errorMessage\":\"unknown\",\"errorType\":\"unknown\"}",
                    TimetableApiError::class.java
                )

                if (errorHandler != null) {
                    if ( err != null ) {
                        // For example, a body of {"errorType":"timestamp"} gives TIME, and
                        // {"errorType":"token"} gives UNAUTH.
                        if ( err.errorType == "timestamp" ) {
                            errorHandler(LoginError.TIME)
                        } else {
                            errorHandler(LoginError.UNAUTH)
                        }
                    } else {
                        errorHandler(LoginError.UNAUTH)
                    }
                }

            }

            e.printStackTrace()
        }


        return null

    }

    /**
     * The LiveData receives a value only on success; failures reach the caller only through
     * errorHandler. The timestamp is taken before the coroutine starts.
     */
    fun getTimetable(errorHandler: ((TimeTableError) -> Unit)? = null): LiveData<TimetableData> {

        val result = MutableLiveData<TimetableData>()
        val timestamp = TimetablesUtils.getTimestamp()

        CoroutineScope(scope).launch {

            try {

                val accounts = am.getAccountsByType("uk.ac.mitedor")
                // Without an account of this type first() throws, which the catch below reports.
                // The result getter blocks, so this must stay on the IO dispatcher.
                val authUserToken = am.getAuthToken(accounts.first(), "TimetablesToken", Bundle(), false, null, null)
                val authUserTokenBundle = authUserToken.result
                // The account's stored auth token is itself the JSON form of a TokenResult.
                val authToken: TokenResult = Gson().fromJson(authUserTokenBundle.getString(AccountManager.KEY_AUTHTOKEN), TokenResult::class.java)
                // Throws if the bundle has no account name; the catch below then reports UNKNOWN.
                val accountName = authUserTokenBundle.getString(AccountManager.KEY_ACCOUNT_NAME)!!

                // demo and test accounts get a fixed user type
                val effectiveToken: TokenResult = when (authToken.username) {
                    "demouser" -> { TokenResult(authToken.username, "ST", authToken.clientToken) }
                    "testaccount" -> { TokenResult(authToken.username, "PGR", authToken.clientToken) }
                    else -> { authToken }
                }

                // The path comes from the user type: "ST" maps to staff, "PG" or "PGR" to
                // student/pgr, and anything else to student. For example, "demouser" is forced to
                // ST and therefore uses staff.
                val timetable = api.getTimetables(
                    when (effectiveToken.userType) {
                        "ST" -> "staff"
                        "PG", "PGR" -> "student/pgr"
                        else -> "student"
                    },
                    accountName,
                    authToken.clientToken,
                    timestamp,
                    TimetablesUtils.genHashHeader(
                        accountName,
                        "TIMETABLE_API_SECRET_PLACEHOLDER",
                        timestamp
                    ) ?: ""
                )

                // The database is filled first, then notifications are set up and today's alarms
                // sorted. The LiveData is posted only after all three succeed, so a failure in any
                // of them goes to errorHandler instead.
                TimetableDataUtils.populateDatabase(ctx, timetable)
                NotificationMarshaller.setup(ctx)
                NotificationMarshaller(ctx).sortTodaysAlarms()

                Log.d("FEED", timetable.toString())

                result.postValue(timetable)

            } catch (e: Exception) {
                e.printStackTrace()
                // The error body's errorType names the failure; anything else is unknown.
                val type = (e as? HttpException)?.response()?.errorBody()?.string()
                    ?.let { runCatching { Gson().fromJson(it, TimetableApiError::class.java)?.errorType }.getOrNull() }
                // For example, an HTTP error whose body has errorType "token" invokes the handler
                // with INVALID, while an unparseable body gives UNKNOWN.
                errorHandler?.invoke(TimeTableError.values().firstOrNull { it.errorType == type } ?: TimeTableError.UNKNOWN)
            }

        }

        return result
    }

    /*
    Refreshes the timetable while blocking the calling thread and writes it straight to the database
    without going via LiveData.
     */
    fun updateTimetableDirect() {

        // The account lookup and the blocking token fetch run on the caller's thread, outside the
        // try, so a missing account or token throws to the caller instead of being printed.
        val timestamp = TimetablesUtils.getTimestamp()
        val accounts = am.getAccountsByType("uk.ac.mitedor")
        val authUserToken = am.getAuthToken(accounts.first(), "TimetablesToken", Bundle(), false, null, null)
        val authUserTokenBundle = authUserToken.result
        val authToken: TokenResult = Gson().fromJson(authUserTokenBundle.getString(AccountManager.KEY_AUTHTOKEN), TokenResult::class.java)
        val accountName = authUserTokenBundle.getString(AccountManager.KEY_ACCOUNT_NAME)!!
        // runBlocking holds the calling thread until the request and the database write finish;
        // exceptions inside it are printed and swallowed.
        runBlocking {

            try {

                val timetable = api.getTimetables(
                    when (authToken.userType) {
                        "ST" -> "staff"
                        "PG", "PGR" -> "student/pgr"
                        else -> "student"
                    },
                    accountName,
                    authToken.clientToken,
                    timestamp,
                    TimetablesUtils.genHashHeader(
                        accountName,
                        "TIMETABLE_API_SECRET_PLACEHOLDER",
                        timestamp
                    ) ?: ""
                )

                // Only the database is updated on this path, and notifications are not rescheduled
                // here.
                TimetableDataUtils.suspendPopulateDatabase(ctx, timetable)

                Log.d("FEED", timetable.toString())

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

}
