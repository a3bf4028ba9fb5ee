package uk.ac.mitedor.timetables2

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Application
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import uk.ac.mitedor.timetables2.retrofit.TimetablesWebService

/** Signs in against the stand-in server through the app's web service and stores the account as LoginActivity does. */
fun signIn(app: Application, user: String = "jstudent", password: String = "student-pass"): Account {
    val token = runBlocking { TimetablesWebService(app).getUserTokenDirect(user, password) }!!
    val account = Account(user, "uk.ac.mitedor")
    val am = AccountManager.get(app)
    am.addAccountExplicitly(account, password, null)
    am.setAuthToken(account, "TimetablesToken", Gson().toJson(token))
    return account
}

