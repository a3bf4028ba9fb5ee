/*
 * Walks the sign-in journey from launch: a launcher intent starts MainActivity, and its next
 * started activity must be LoginActivity, which is then built from that same intent. The nested
 * attempt helper fills the form, clicks the button and waits, so the three attempts run one after
 * another on the same views. A wrong password, and then a correct one while the server's clock is
 * skewed, must each leave an error with the fields still enabled. The last attempt must store the
 * account and its token.
 */
package uk.ac.mitedor.timetables2

import android.accounts.Account
import android.accounts.AccountManager
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.gson.Gson
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.ac.mitedor.timetables2.data.TokenResult

/** J1: the launcher opens MainActivity, which with no account opens LoginActivity; the user signs in there. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @Test
    fun signInFromLaunch() {
        val app = Host.start()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val main = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val loginIntent = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, loginIntent.component!!.className)
        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent).setup().get()
        val logged = StringBuffer()
        // The handler is added before any attempt, so the requests of all three attempts reach
        // logged; StringBuffer's synchronised append lets publish run on any thread.
        Logger.getLogger(OkHttpClient::class.java.name).addHandler(object : Handler() {
            override fun publish(record: LogRecord) { logged.append(record.message).append('\n') }
            override fun flush() {}
            override fun close() {}
        })
        val error = login.findViewById<TextView>(R.id.loginError)
        val username = login.findViewById<EditText>(R.id.username)
        val password = login.findViewById<EditText>(R.id.password)
        fun attempt(pass: String) {
            username.setText("jstudent")
            password.setText(pass)
            login.findViewById<View>(R.id.loginBtn).performClick()
            // Either outcome ends the wait: a finishing activity means success, and a visible
            // error means the sign-in was rejected.
            Host.idleUntil { login.isFinishing || error.visibility == View.VISIBLE }
        }

        attempt("wrong-pass")
        assertEquals("Incorrect Username/Password", error.text.toString())
        assertTrue(username.isEnabled && password.isEnabled)

        // A skew of 3600 seconds makes the server reject the request on its timestamp; the finally
        // resets it even if the attempt throws, so the third attempt meets an in-sync server.
        Host.server.clockSkewSeconds = 3600
        try {
            attempt("student-pass")
        } finally {
            Host.server.clockSkewSeconds = 0
        }
        assertEquals("Your Device's clock is out of sync. Please fix this", error.text.toString())
        assertTrue(username.isEnabled && password.isEnabled)

        attempt("student-pass")
        assertTrue(login.isFinishing)
        val am = AccountManager.get(app)
        val account = Account("jstudent", "uk.ac.mitedor")
        assertTrue(am.getAccountsByType("uk.ac.mitedor").contains(account))
        // The auth token is stored as the JSON of a TokenResult, so it is read back with Gson
        // before its fields are checked.
        val token = Gson().fromJson(am.peekAuthToken(account, "TimetablesToken"), TokenResult::class.java)
        assertEquals("UG", token.userType)
        assertTrue(token.clientToken.isNotEmpty())
        // The request headers are logged, the credential only as redacted.
        assertTrue(logged.contains("X-Username: jstudent"))
        assertFalse(logged.contains("HMAC "))
    }
}
