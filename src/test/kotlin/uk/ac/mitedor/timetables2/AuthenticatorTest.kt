/*
 * Checks that AccountManager requests reach the app's account authenticator and get the answers
 * the platform expects. bindAuthenticator finds the service that the manifest declares for the
 * authenticator action, creates it with Robolectric and wraps its binder as IAccountAuthenticator.
 * Each test calls that interface directly and passes a Response stub that keeps whatever bundle
 * comes back. One test covers an account with a stored password, which yields a token whose client
 * token matches a direct fetch from the web service. The other covers the login-screen intents
 * returned when no password is stored and when an account is being added.
 */
package uk.ac.mitedor.timetables2

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.accounts.IAccountAuthenticator
import android.accounts.IAccountAuthenticatorResponse
import android.app.Application
import android.content.Intent
import android.os.Bundle
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.ac.mitedor.timetables2.authenticator.TimetableAuthenticatorService
import uk.ac.mitedor.timetables2.data.TokenResult
import uk.ac.mitedor.timetables2.retrofit.TimetablesWebService

/** J14: AccountManager's requests reach the app's authenticator through the service the manifest declares. */
@RunWith(RobolectricTestRunner::class)
class AuthenticatorTest {
    /** What AccountManagerService would bind: the service answering the authenticator action, as its binder. */
    private fun bindAuthenticator(app: Application): IAccountAuthenticator {
        shadowOf(app).grantPermissions(Manifest.permission.ACCOUNT_MANAGER)
        val intent = Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(app.packageName)
        // single() fails the test if no service, or more than one, in this package answers the
        // authenticator action.
        val info = app.packageManager.queryIntentServices(intent, 0).single().serviceInfo
        assertEquals(TimetableAuthenticatorService::class.java.name, info.name)
        val service = Robolectric.buildService(TimetableAuthenticatorService::class.java, intent).create().get()
        // For a Binder in the same process, asInterface returns the local stub itself, so the
        // calls below run in-process and return before the assertions read Response.result.
        return IAccountAuthenticator.Stub.asInterface(service.onBind(intent))
    }

    /** Collects the bundle the authenticator answers with, as AccountManagerService's response does. */
    private class Response : IAccountAuthenticatorResponse.Stub() {
        var result: Bundle? = null
        /**
         * Only the last bundle is kept. The tests read it right after each call, so an answer
         * delivered later would leave it null and fail at the !! that follows.
         */
        override fun onResult(value: Bundle?) { result = value }
        override fun onRequestContinued() {}
        /**
         * Any error reported by the authenticator fails the test with its code and message, rather
         * than leaving result null.
         */
        override fun onError(code: Int, message: String?) { throw AssertionError("$code $message") }
    }

    @Test
    fun getAuthTokenWithStoredPasswordFetchesAFreshToken() {
        val app = Host.start()
        val authenticator = bindAuthenticator(app)
        val account = Account("pshah", "uk.ac.mitedor")
        AccountManager.get(app).addAccountExplicitly(account, "staff-pass", null)

        val response = Response()
        authenticator.getAuthToken(response, account, "TimetablesToken", Bundle())

        val bundle = response.result!!
        assertEquals("pshah", bundle.getString(AccountManager.KEY_ACCOUNT_NAME))
        assertEquals("uk.ac.mitedor", bundle.getString(AccountManager.KEY_ACCOUNT_TYPE))
        // The auth token travels as TokenResult serialised to JSON, so it is parsed back with Gson
        // before its fields are compared.
        val token = Gson().fromJson(bundle.getString(AccountManager.KEY_AUTHTOKEN), TokenResult::class.java)
        // A token fetched directly for the same name and password gives the client token that the
        // authenticator's answer must carry.
        val fromServer = runBlocking { TimetablesWebService(app).getUserTokenDirect("pshah", "staff-pass") }!!
        assertEquals("ST", token.userType)
        assertEquals(fromServer.clientToken, token.clientToken)
        assertNull(bundle.getParcelable<Intent>(AccountManager.KEY_INTENT))
    }

    @Test
    fun withoutAPasswordOrForANewAccountTheLoginScreenIsReturned() {
        val app = Host.start()
        val authenticator = bindAuthenticator(app)
        val account = Account("jstudent", "uk.ac.mitedor")
        // A null password leaves an account with no stored password, which is the case where
        // getAuthToken must return the login screen instead of a token.
        AccountManager.get(app).addAccountExplicitly(account, null, null)

        val relogin = Response()
        authenticator.getAuthToken(relogin, account, "TimetablesToken", Bundle())
        val login = relogin.result!!.getParcelable<Intent>(AccountManager.KEY_INTENT)!!
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // The default of true makes a missing extra fail, so the re-login intent has to set
        // newAccount to false explicitly.
        assertFalse(login.getBooleanExtra("newAccount", true))
        assertEquals("TimetablesToken", login.getStringExtra("tokenType"))
        assertNull(relogin.result!!.getString(AccountManager.KEY_AUTHTOKEN))

        val add = Response()
        authenticator.addAccount(add, "uk.ac.mitedor", "TimetablesToken", null, Bundle())
        val newLogin = add.result!!.getParcelable<Intent>(AccountManager.KEY_INTENT)!!
        assertEquals(LoginActivity::class.java.name, newLogin.component!!.className)
        // Here the default is false, the opposite of the check above, so the add-account intent
        // has to set newAccount to true itself.
        assertTrue(newLogin.getBooleanExtra("newAccount", false))
        assertEquals("uk.ac.mitedor", newLogin.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE))
    }
}
