/*
 * Checks the confirmed logout path end to end. The test first registers a push token at the
 * notification server itself, then launches MainActivity and waits until that token is registered
 * and the timetable DAO holds rows, so that each later check measures a real change. It then
 * drains the activities started during setup, opens the drawer, taps Logout and presses the
 * dialog's positive button. It waits until the account manager lists no accounts and the server no
 * longer holds the token. Finally the next started activity must be LoginActivity and the DAO must
 * be empty.
 */
package uk.ac.mitedor.timetables2

import android.accounts.AccountManager
import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import uk.ac.mitedor.timetables2.model.TimetableDatabase
import uk.ac.mitedor.timetables2.util.NotificationTokenManager

@RunWith(RobolectricTestRunner::class)
class LogoutTest {
    /** Drawer Logout, then Yes: accounts removed, timetable cleared, push token unregistered, login shown. */
    @Test
    fun logoutConfirmed() {
        val app = Host.start()
        signIn(app)
        // A push token saved by the app and registered for this install at the notification server.
        val tokens = NotificationTokenManager.getInstance(app).apply { saveToken("push-token-h7") }
        val form = FormBody.Builder().add("Username", "jstudent").add("PushToken", "push-token-h7")
            .add("DeviceID", tokens.getUUID()).add("AccessKey", "YOUR_ACCESS_KEY").build()
        // Posting the form straight to the server puts the token in place before MainActivity
        // exists, so when it disappears later, only logout can have removed it.
        OkHttpClient().newCall(Request.Builder().url("https://alerts.example/api/services/createandroiduser").post(form).build()).execute().close()
        val dao = TimetableDatabase.getDatabase(app).TimetableItemDao()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Both conditions are needed: without rows in the DAO, the final count of zero would prove
        // nothing. runBlocking on Dispatchers.IO keeps the Room query off the main thread.
        Host.idleUntil { "push-token-h7" in Host.server.registeredTokens() && runBlocking(Dispatchers.IO) { dao.getAllDirect() }.isNotEmpty() }

        // Empties the queue of activities started during setup, so the nextStartedActivity read
        // after logout is the one that logout started.
        while (shadowOf(activity).nextStartedActivity != null) continue
        activity.findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START)
        activity.findViewById<TextView>(R.id.menuLogout).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the accounts to go and the notification server to drop the token.
        Host.idleUntil { AccountManager.get(app).accounts.isEmpty() && "push-token-h7" !in Host.server.registeredTokens() }
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertEquals(0, runBlocking(Dispatchers.IO) { dao.getAllDirect() }.size)
    }
}
