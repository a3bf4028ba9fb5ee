/*
 * Feeds MessagingService and MainActivity's TokenSuccessListener the inputs Firebase would hand
 * them. It then checks the effects in the NotificationManager shadow and in Host.server's
 * registered-token map, whose values owner() builds. The first test posts a notification from a
 * RemoteMessage bundle and then swaps tokens through onNewToken. The second swaps tokens through
 * instance-id results and also checks which tokens NotificationTokenManager keeps as saved and
 * previous. Server changes are awaited with Host.idleUntil, and each new token is awaited before
 * the old one is expected gone.
 */
package uk.ac.mitedor.timetables2

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import com.google.firebase.iid.InstanceIdResult
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uk.ac.mitedor.timetables2.service.MessagingService
import uk.ac.mitedor.timetables2.util.NotificationTokenManager

/** J15: push messages and push tokens, delivered to the app's messaging service as Firebase delivers them. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * The value the server keeps for a registered token is the username, a slash, then this
     * install's UUID from NotificationTokenManager.
     */
    private fun owner(app: Context) = "jstudent/" + NotificationTokenManager.getInstance(app).getUUID()

    @Test
    fun messageShowsANotificationAndANewTokenReplacesTheOldOne() {
        val app = Host.start()
        signIn(app)
        val service = Robolectric.buildService(MessagingService::class.java).create().get()

        // The data Firebase hands over for a message with a notification payload.
        service.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("from", "/topics/timetable")
            putString("google.message_id", "0:1")
            putString("gcm.n.e", "1")
            putString("gcm.n.title", "Room change")
            putString("gcm.n.body", "COMP101 moves to Lecture Theatre B")
        }))
        val manager = app.getSystemService(NotificationManager::class.java)
        // single() also fails if the message posted no notification or more than one.
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals("Room change", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("COMP101 moves to Lecture Theatre B", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(MainActivity::class.java.name, shadowOf(shown.contentIntent).savedIntent.component!!.className)

        // After push-token-1 is registered, push-token-2 replaces it, so the wait below checks
        // that the first token has been removed from the server.
        service.onNewToken("push-token-1")
        Host.idleUntil { Host.server.registeredTokens()["push-token-1"] == owner(app) }
        service.onNewToken("push-token-2")
        Host.idleUntil { Host.server.registeredTokens()["push-token-2"] == owner(app) }
        Host.idleUntil { "push-token-1" !in Host.server.registeredTokens() }
    }

    /** The token the instance id hands MainActivity's listener. */
    private fun instanceId(token: String) = object : InstanceIdResult {
        override fun getId() = "instance"
        override fun getToken() = token
    }

    @Test
    fun instanceIdTokensAreRegisteredOnceAndThePreviousOneUnregistered() {
        val app = Host.start()
        signIn(app)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tokens = NotificationTokenManager.getInstance(app)

        // Calls the listener directly, as the instance-id task would on success.
        TokenSuccessListener(activity).onSuccess(instanceId("iid-A"))
        Host.idleUntil { Host.server.registeredTokens()["iid-A"] == owner(app) }
        assertEquals("iid-A", tokens.getSavedToken())

        TokenSuccessListener(activity).onSuccess(instanceId("iid-B"))
        Host.idleUntil { Host.server.registeredTokens()["iid-B"] == owner(app) }
        Host.idleUntil { "iid-A" !in Host.server.registeredTokens() }
        assertEquals("iid-B", tokens.getSavedToken())
        // The replaced token moves into the previous-token slot.
        assertEquals("iid-A", tokens.getPreviousToken())

        // The same token again changes nothing; signing out unregisters the current one.
        TokenSuccessListener(activity).onSuccess(instanceId("iid-B"))
        // Receiving the current token again must leave the previous token unchanged.
        assertEquals("iid-A", tokens.getPreviousToken())
        // runBlocking waits for unregister to return before the loop polls the server for the
        // token's removal.
        runBlocking { MessagingService().unregister(app) }
        Host.idleUntil { "iid-B" !in Host.server.registeredTokens() }
    }
}
