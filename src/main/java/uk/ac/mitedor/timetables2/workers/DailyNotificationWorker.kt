/*
 * Posts one daily reminder counting today's back-to-back and clashing timetable items, fetched
 * through TimetableItemDao for the date the calendar holds after setStartOfDay. doWork reads two
 * preferences, registers the channel, runs the suspend query inside runBlocking, then builds and
 * posts the text. Both return paths call NotificationMarshaller.setupDailyworker and report
 * success, so the worker never asks for a retry.
 */
package uk.ac.mitedor.timetables2.workers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.preference.PreferenceManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import kotlinx.coroutines.runBlocking
import java.util.Calendar
import uk.ac.mitedor.timetables2.MainActivity
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.model.TimetableDatabase
import uk.ac.mitedor.timetables2.util.NotificationMarshaller
import uk.ac.mitedor.timetables2.util.setStartOfDay

class DailyNotificationWorker(val context: Context, params: WorkerParameters) :
    Worker(context, params) {

    private val dailyChannelID: String = "DAILY"

    override fun doWork(): Result {
        val dao = TimetableDatabase.getDatabase(context).TimetableItemDao()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Both settings count as enabled until the user changes them.
        val b2bEnabled = prefs.getBoolean("b2bNotifications",true)
        val clashEnabled = prefs.getBoolean("clashNotifications",true)
        // With both kinds off there is no query and no notification, but setupDailyworker is still
        // called.
        if (!b2bEnabled && !clashEnabled) {
            //recreate the daily worker.
            NotificationMarshaller.setupDailyworker(context)
            return Result.success()
        }
        val calendar = Calendar.getInstance()
        addChannel(context)
        // setStartOfDay runs before calendar.time is read, so the query gets the adjusted date
        // rather than the current moment.
        calendar.setStartOfDay()
        // doWork waits for the query and the notification before it reschedules and reports success.
        runBlocking {
            // Items of either kind are kept whatever the preferences say; the preferences are
            // applied only when the text is built.
            val todays = dao.getItemsForDateSuspend(calendar.time).filter {it.isB2B || it.isClash}
            if (todays.isNotEmpty()) {
                val activity = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                val pendingIntent: PendingIntent =
                    PendingIntent.getActivity(context, 60, activity, 0)

                val builder = NotificationCompat.Builder(context, dailyChannelID)
                builder.setCategory(NotificationCompat.CATEGORY_REMINDER)
                builder.setContentTitle("Daily Reminder")
                val b2bs = todays.filter { it.isB2B }
                val clashes = todays.filter { it.isClash }
                // For example, 2 back-to-back and 1 clashing item with both settings on gives "You
                // have 2 Back to Back events and 1 clashing events"; with clashes off it gives
                // "You have 2 Back to Back events".
                val b2b = if (b2bEnabled && b2bs.isNotEmpty()) "${b2bs.size} Back to Back events" else ""
                val and = if (b2bEnabled && b2bs.isNotEmpty() && clashEnabled && clashes.isNotEmpty()) " and " else ""
                val clash = if (clashEnabled && clashes.isNotEmpty()) "${clashes.size} clashing events" else ""
                builder.setContentText("You have $b2b$and$clash")
                builder.setSmallIcon(R.drawable.ic_launcher_foreground)
                builder.setStyle(NotificationCompat.BigTextStyle().bigText("You have $b2b$and$clash"))
                builder.setContentIntent(pendingIntent)
                builder.setAutoCancel(true)
                // Fixed ID 123 makes a new daily reminder replace one still shown, and keeps it
                // apart from NotificationWorker's ID 124.
                NotificationManagerCompat.from(context).notify(123, builder.build())
            }
        }
        //recreate the worker
        NotificationMarshaller.setupDailyworker(context)
        return Result.success()
    }

    private fun addChannel(ctx: Context) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return
        }

        val name = ctx.getString(R.string.daily_channel_name)
        val description = ctx.getString(R.string.daily_channel_description)
        val importance = NotificationManager.IMPORTANCE_DEFAULT
        val channel = NotificationChannel(dailyChannelID, name, importance)
        channel.description = description

        // Register the channel with the system
        val notificationManager =
            ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Runs on every doWork; creating a channel whose ID already exists keeps the user's
        // settings for that channel.
        notificationManager.createNotificationChannel(channel)
    }
}
