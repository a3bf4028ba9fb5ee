/*
 * Signs a user in against the timetables web service and saves the result as an Android account
 * with an auth token, serving as the sign-in screen for account requests. Both the password
 * field's editor action and the login button hide the keyboard and call login. login disables the
 * inputs and fetches a token on an IO coroutine. On failure the error callback calls showError; on
 * success it adds or updates the account and returns the token bundle before finishing. If an
 * account of this type already exists, MainActivity is started, but this activity still goes on to
 * set up its views.
 */
package uk.ac.mitedor.timetables2

import android.accounts.Account
import android.accounts.AccountAuthenticatorActivity
import android.accounts.AccountAuthenticatorResponse
import android.accounts.AccountManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.google.gson.Gson
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import uk.ac.mitedor.timetables2.retrofit.TimetablesWebService

class LoginActivity : AccountAuthenticatorActivity() {
    private lateinit var am: AccountManager

    private val AUTHORITY = "uk.ac.mitedor.datasync.provider"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        am = getSystemService(Context.ACCOUNT_SERVICE) as AccountManager
        // This account type string is the same one login uses for new accounts, so any earlier
        // successful sign-in counts here.
        if (am.getAccountsByType("uk.ac.mitedor").isNotEmpty()) {
            val main = Intent(this, MainActivity::class.java)
            startActivity(main)
        }

        intent.let {
            Log.d("LOGIN", "incoming intent: $it, ${it.extras}")
        }

        // Returning true consumes every editor action regardless of actionId, so any keyboard
        // action on the password field starts a login.
        password.setOnEditorActionListener { v, actionId, event ->
            val imm =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
            login()
            true
        }
        loginBtn.setOnClickListener { x ->
            val imm =
                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(x.windowToken, 0)
            login()
        }
    }

    private fun login() {
        loginError.visibility = View.GONE
        username.isEnabled = false
        password.isEnabled = false
        // The text is read on the UI thread before the coroutine starts, because the views must
        // not be touched from the IO dispatcher.
        val username = username.text.toString()
        val password = password.text.toString()

        CoroutineScope(Dispatchers.IO).launch {
            val tws = TimetablesWebService(this@LoginActivity)
            // A null token skips the account steps entirely. The inputs are re-enabled only if the
            // error callback ran showError. Every error other than UNAUTH is shown as the clock
            // message.
            val token =
                tws.getUserTokenDirect(username, password) { err ->
                    runOnUiThread {
                        showError(
                        when (err) {
                            TimetablesWebService.LoginError.UNAUTH -> {
                                "Incorrect Username/Password"
                            }
                            else -> "Your Device's clock is out of sync. Please fix this"
                        }
                    ) }
                }
            Log.d("LOGIN", "TOKEN ${if (token != null) "received" else "null"}")
            if (token != null) {
                val ac = Intent()
                ac.putExtra(AccountManager.KEY_ACCOUNT_NAME, username)
                ac.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "uk.ac.mitedor")
                ac.putExtra(AccountManager.KEY_AUTHTOKEN, Gson().toJson(token))
                // The caller's authenticator response is copied into the result only when one was
                // supplied.
                if (intent.hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE)) {
                    val response = intent.getParcelableExtra<Parcelable>("accountAuthenticatorResponse") as AccountAuthenticatorResponse
                    ac.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response)
                }

                val account =
                    Account(
                        username,
                        "uk.ac.mitedor"
                    )

                val tokenString = Gson().toJson(token)

                // With no newAccount extra the default is true, so a plain launch creates the
                // account. Otherwise only the password and token of the existing account are
                // replaced.
                if (intent.getBooleanExtra("newAccount", true)) {
                    am.addAccountExplicitly(
                        account,
                        password,
                        null
                    )
                    am.setAuthToken(
                        account, "TimetablesToken", tokenString)
                } else {
                    am.setPassword(
                        account, password
                    )
                    am.setAuthToken(
                        account, "TimetablesToken", tokenString
                    )
                }
                // The view changes, result and finish are posted to the main thread because this
                // block runs on the IO dispatcher.
                runOnUiThread {
                    this@LoginActivity.username.isEnabled = true
                    this@LoginActivity.password.isEnabled = true
                    // This bundle holds the name, the type and the JSON token. It is what the
                    // authenticator response receives when the activity finishes.
                    this@LoginActivity.setAccountAuthenticatorResult(
                        ac.extras
                    )
                    this@LoginActivity.setResult(
                        RESULT_OK,
                        ac
                    )

                    finish()
                }

            }
        }

    }

    /**
     * Re-enables the inputs that login disabled so the user can retry. It expects to run on the UI
     * thread, as the error callback in login ensures.
     */
    internal fun showError(err: String) {
        username.isEnabled = true
        password.isEnabled = true
        loginError.text = err
        loginError.visibility = View.VISIBLE
    }
}
