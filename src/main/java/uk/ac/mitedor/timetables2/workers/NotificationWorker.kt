/*
 * Posts an event reminder whose text is the "notification" string in the worker's input data,
 * unless the activityNotifications preference is off. Each run registers the channel, checks the
 * preference, then builds a notification that opens MainActivity; every path returns success.
 */
package uk.ac.mitedor.timetables2.workers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import uk.ac.mitedor.timetables2.MainActivity
import uk.ac.mitedor.timetables2.R

class NotificationWorker(val context: Context, val params: WorkerParameters) :
    Worker(context, params) {

    /**
     * The builder posts to this ID, so it must equal the ID addChannel registers.
     */
    private val activityChannelID: String = "Activity"

    override fun doWork(): Result {
        // Runs before the preference check, so the channel exists even on runs that post nothing.
        addChannel(context)

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // An unset preference counts as enabled.
        val activityEnabled = prefs.getBoolean("activityNotifications", true)
        if (!activityEnabled) {
            return Result.success()
        }

        val activity = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(context, 60, activity, 0)

        val builder = NotificationCompat.Builder(context, activityChannelID)
        builder.setCategory(NotificationCompat.CATEGORY_REMINDER)
        builder.setContentTitle("Event Reminder")
        builder.setContentText(
            params.inputData.getString("notification")
        )
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(params.inputData.getString("notification")))
        builder.setSmallIcon(R.mipmap.ic_launcher_foreground)
        builder.color = ContextCompat.getColor(context, R.color.uni_blue)
        builder.setContentIntent(pendingIntent)
        builder.setAutoCancel(true)
        // Fixed ID 124 means a newer event reminder replaces an older one still shown, instead of
        // stacking.
        NotificationManagerCompat.from(context).notify(124, builder.build())
        return Result.success()
    }

    private fun addChannel(ctx: Context) {
        // Notification channels exist only from Android O.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }

        val name = ctx.getString(R.string.activity_channel_name)
        val description = ctx.getString(R.string.activity_channel_description)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(activityChannelID, name, importance)
        channel.description = description

        // Register the channel with the system
        val notificationManager =
            ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }
}
