/*
 * Answers Android account-manager requests for this app's accounts. getAuthToken checks for a
 * cached token and a stored password. When there is no cached token but there is a password, it
 * fetches a token from TimetablesWebService on the calling thread and returns it as JSON. Other
 * cases, and addAccount, return an intent that opens LoginActivity.
 */
package uk.ac.mitedor.timetables2.authenticator

import android.accounts.AbstractAccountAuthenticator
import android.accounts.Account
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.google.gson.Gson

import kotlinx.coroutines.runBlocking

import uk.ac.mitedor.timetables2.LoginActivity
import uk.ac.mitedor.timetables2.retrofit.TimetablesWebService

/**
 * An implementation of the abstract authenticator class.
 */
class TimetableAuthenticator(val ctx: Context) : AbstractAccountAuthenticator(ctx) {
    /**
     * Only "TimetablesToken" gets its own label; null and any other string map to "Other Token".
     */
    override fun getAuthTokenLabel(authTokenType: String?): String = when (authTokenType) {
        "TimetablesToken" -> "Timetables Token"
        else -> "Other Token"
    }

    override fun getAuthToken(response: AccountAuthenticatorResponse?, account: Account, authTokenType: String, options: Bundle?): Bundle {
        val am = AccountManager.get(ctx)

        // peekAuthToken only reads the token cached in AccountManager and makes no network
        // request.
        val t = am.peekAuthToken(account, authTokenType)

        if (t.isNullOrEmpty()) {
            val p = am.getPassword(account)

            // If getUserTokenDirect returns null, the let block is skipped and an empty bundle is
            // returned.
            if (!p.isNullOrEmpty()) {
                val result = Bundle()
                // Fetch a new token with the stored password, blocking until it arrives
                runBlocking {
                    TimetablesWebService(ctx).getUserTokenDirect(account.name, p)?.let {
                        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name)
                        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type)
                        // The token object is stored as a Gson JSON string, so callers reading
                        // KEY_AUTHTOKEN must parse it back.
                        result.putString(AccountManager.KEY_AUTHTOKEN, Gson().toJson(it))
                    }
                }
                return result
            }
        }

        // Reached when a cached token exists or no password is stored; the extras carry the
        // response so LoginActivity can reply, and newAccount false marks a re-login.
        val i = Intent(ctx, LoginActivity::class.java)
        i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
        i.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type)
        i.putExtra("newAccount", false)
        i.putExtra("tokenType", authTokenType)

        val result = Bundle()
        result.putParcelable(AccountManager.KEY_INTENT, i)
        return result
    }

    /**
     * No account is created here; requiredFeatures and options are ignored and LoginActivity gets
     * newAccount true.
     */
    override fun addAccount(response: AccountAuthenticatorResponse, accountType: String, authTokenType: String?, requiredFeatures: Array<out String>?, options: Bundle?): Bundle {
        val i = Intent(ctx, LoginActivity::class.java)
        i.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accountType)
        i.putExtra("tokenType", authTokenType)
        i.putExtra("newAccount", true)
        i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)

        val result = Bundle()
        result.putParcelable(AccountManager.KEY_INTENT, i)
        return result
    }

    /**
     * These four ignore their arguments and return null.
     */
    override fun confirmCredentials(response: AccountAuthenticatorResponse?, account: Account?, options: Bundle?): Bundle? = null
    override fun editProperties(response: AccountAuthenticatorResponse?, accountType: String?): Bundle? = null
    override fun hasFeatures(response: AccountAuthenticatorResponse?, account: Account?, features: Array<out String>?): Bundle? = null
    override fun updateCredentials(response: AccountAuthenticatorResponse?, account: Account?, authTokenType: String?, options: Bundle?): Bundle? = null
}
