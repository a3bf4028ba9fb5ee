/*
 * Keeps this device's push token registered with the notification web service and turns incoming
 * push messages into system notifications. Each registration path takes the first account of the
 * app's account type and blocks on an auth token request to read the account name. It then calls
 * NotificationWebService to unregister an older token and register the current one, storing tokens
 * through NotificationTokenManager. With no such account, only the token is saved locally.
 * Messages that carry a notification payload are posted on a high-importance channel that is
 * created before every post.
 */
package uk.ac.mitedor.timetables2.service

import android.accounts.AccountManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import uk.ac.mitedor.timetables2.MainActivity
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.retrofit.NotificationWebService
import uk.ac.mitedor.timetables2.util.NotificationTokenManager

class MessagingService : FirebaseMessagingService() {
    /**
     * Channel id shared by addChannel, which creates the channel, and the notification builder,
     * which posts to it.
     */
    private val PUSH_CHANNEL_ID = "PUSH"

    override fun onNewToken(token: String) {
        val mgr = AccountManager.get(this)
        val tokenMgr = NotificationTokenManager.getInstance(this)
        if (mgr.getAccountsByType("uk.ac.mitedor").isNotEmpty()) {
            val account = mgr.getAccountsByType("uk.ac.mitedor").first()
            // Reading future.result on the next line waits for the account manager's answer before
            // the account name is read from the bundle.
            val future = mgr.getAuthToken(account, "TimetablesToken", Bundle(), false, null, null)
            val bundle = future.result
            val authAccount = bundle.getString("authAccount")!!
            val service = NotificationWebService()

            // Send a new unregistration for the old token
            val oldToken = tokenMgr.getSavedToken()
            // The !== null identity check acts like != null here, so the old token is unregistered
            // only when one was saved.
            if (oldToken !== null)
                service.unRegister(authAccount, oldToken, tokenMgr.getUUID())
            // Register again with a new token.
            service.register(authAccount, token, tokenMgr.getUUID())
        }
        // Saved whether or not an account exists, so the latest token is kept locally even when
        // nothing was registered.
        tokenMgr.saveToken(token)
    }

    suspend fun register(ctx: Context, token: String) {
        val mgr = AccountManager.get(ctx)
        val tokenMgr = NotificationTokenManager.getInstance(ctx)

        // Early exit before network call, no work to do.
        if (token == tokenMgr.getSavedToken())
            return

        if (mgr.getAccountsByType("uk.ac.mitedor").isNotEmpty()) {
            val account = mgr.getAccountsByType("uk.ac.mitedor").first()
            val future = mgr.getAuthToken(account, "TimetablesToken", false, null, null)
            val bundle = future.result
            val authAccount = bundle.getString("authAccount")!!

            val service = NotificationWebService()
            // Saved before the network calls, so it is stored even if register throws; the token
            // it replaces becomes the previous one.
            tokenMgr.saveToken(token)
            var oldToken = tokenMgr.getSavedToken() ?: ""
            if (oldToken.isEmpty())
                oldToken = token

            // If a different token was registered before, unregister it first.
            val previousToken = tokenMgr.getPreviousToken()
            // Unregistering is skipped when the previous token matches the one about to be
            // registered, so the same token is not removed and re-added in one call.
            if (previousToken !== null && previousToken != oldToken) {
                // Failures are only logged.
                try {
                    service.unRegister(authAccount, previousToken, tokenMgr.getUUID())
                } catch (e: Exception) {
                    Log.e("API", "UnRegister fail", e)
                }
            }

            // Failures are only logged.
            try {
                service.register(authAccount, oldToken, tokenMgr.getUUID())
            } catch (e: Exception) {
                Log.e("API", "Register fail", e)
            }
        }
        // Saving again at the end also covers the no-account case, where the block above is
        // skipped.
        tokenMgr.saveToken(token)
    }


    /**
     * Unregisters the saved token for the first account; web service errors are logged rather than
     * thrown, and nothing is sent when no account exists.
     */
    suspend fun unregister(ctx: Context) {
        val mgr = AccountManager.get(ctx)
        val tokenMgr = NotificationTokenManager.getInstance(ctx)
        if (mgr.getAccountsByType("uk.ac.mitedor").isNotEmpty()) {
            val account = mgr.getAccountsByType("uk.ac.mitedor").first()
            val future = mgr.getAuthToken(account, "TimetablesToken", false, null, null)
            val bundle = future.result
            val authAccount = bundle.getString("authAccount")!!

            val service = NotificationWebService()
            val oldToken = tokenMgr.getSavedToken() ?: ""
            try {
                service.unRegister(authAccount, oldToken, tokenMgr.getUUID())
            } catch (e: Exception) {
                Log.e("API", "UnRegister fail", e)
            }
        }
    }


    override fun onMessageReceived(message: RemoteMessage) {
        // Channel creation runs on every message so the channel exists before the first post on
        // Android 8 and later; creating it again with the same id does not add a second channel.
        addChannel(this)

        val notification = message.notification
        val n = NotificationCompat.Builder(this, PUSH_CHANNEL_ID)

        n.setCategory(NotificationCompat.CATEGORY_MESSAGE)

        // Messages without a notification payload, such as data-only messages, are only logged.
        if (notification != null) {
            // Tapping opens MainActivity; the fixed request code with FLAG_UPDATE_CURRENT reuses
            // one PendingIntent for every message.
            val intent = PendingIntent.getActivity(
                this,
                102,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT
            )

            n.setContentTitle(notification.title)
            n.setContentText(notification.body)
            n.setSmallIcon(R.mipmap.ic_launcher_foreground)
            n.color = ContextCompat.getColor(this, R.color.uni_blue)
            n.setContentIntent(intent)
            n.setAutoCancel(true)
            // The fixed id 123 makes each new message replace the previous notification instead of
            // stacking.
            NotificationManagerCompat.from(this).notify(123, n.build())
        }
        Log.d("MESSAGE", "Got a message. ${message.notification}")
    }

    private fun addChannel(ctx: Context) {
        // Necessary to raise the level of the channel, because on Android 8+, the notification importance level
        // is dependent on the channel, not on the individual notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = ctx.getString(R.string.push_channel_name)
            val descriptionText = ctx.getString(R.string.push_channel_description)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(PUSH_CHANNEL_ID, name, importance).apply {
                description = descriptionText
            }

            val notificationManager =
                ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
