/*
 * Posts a daily reminder notification that summarises today's timetable when this broadcast
 * arrives. onReceive makes sure the DAILY channel exists and sets the calendar to the start of the
 * day. It then loads that day's items through the suspend DAO query, inside a coroutine kept alive
 * by goAsync. The text counts all events, back-to-back events and clashes. Tapping the
 * notification opens MainActivity in a fresh task and dismisses the notification.
 */
package uk.ac.mitedor.timetables2.reciever

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.Calendar
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import uk.ac.mitedor.timetables2.MainActivity
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.model.TimetableDatabase
import uk.ac.mitedor.timetables2.util.setStartOfDay

class DailyAlarmReciever : BroadcastReceiver() {

    private val dailyChannelID = "DAILY"

    override fun onReceive(context: Context, intent: Intent) {
        val dao = TimetableDatabase.getDatabase(context).TimetableItemDao()
        val c = Calendar.getInstance()
        // On Android O and later the channel must exist before notify. Calling
        // createNotificationChannel again for an existing ID does not create a duplicate.
        addChannel(context)
        // The DAO's one-day window starts at c.time, so the calendar is moved to the start of the
        // day first.
        c.setStartOfDay()
        // The suspend query cannot run on the main thread that calls onReceive, so it runs in a
        // coroutine that outlives this call; goAsync keeps the broadcast alive until it finishes.
        val pendingResult = goAsync()
        GlobalScope.launch {
            val events = dao.getItemsForDateSuspend(c.time)
            val intent = Intent(context, MainActivity::class.java).apply {
                // NEW_TASK is needed to start an activity from a receiver's context, and
                // CLEAR_TASK makes MainActivity the root of that new task.
                flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
            }
            val pendingIntent = PendingIntent.getActivity(context, 60, intent, 0 )
            val builder = NotificationCompat.Builder(context, dailyChannelID).apply {
                setCategory(NotificationCompat.CATEGORY_REMINDER)
                setContentTitle("Daily Reminder")
                // For example, 5 items with 2 isB2B and 1 isClash give "You have 5 events today,
                // with 2 Back to Back events, and 1 clashing events".
                setContentText("You have ${events.size} events today," +
                        " with ${events.filter{ it.isB2B }.size} Back to Back events," +
                        " and ${events.filter{ it.isClash }.size} clashing events")
                setSmallIcon(R.drawable.ic_launcher_foreground)
                // The expanded view repeats the summary, then lists one line per event as
                // "startTime-endTime: text", separated by a comma and newline. The text is the
                // description, or the activity name when the description is blank.
                setStyle(NotificationCompat.BigTextStyle().bigText("You have ${events.size} events today," +
                        " with ${events.filter{ it.isB2B }.size} Back to Back events," +
                        " and ${events.filter{ it.isClash }.size} clashing events" +
                        "\n${events.map { "${it.startTime}-${it.endTime}: " +
                                if (it.activityDescription.isNotBlank()) it.activityDescription else it.activityName
                        }.joinToString(",\n")}"))
                setContentIntent(pendingIntent)
                setAutoCancel(true)
            }.build()
            val notificationManager = NotificationManagerCompat.from(context)
            // The fixed ID 123 means a new reminder replaces any earlier one still showing.
            notificationManager.notify(123, builder)
            // Calling finish releases the broadcast held by goAsync, so it must come after notify.
            pendingResult.finish()
        }
    }

    private fun addChannel(ctx: Context) {
        // Notification channels exist only from API 26, so older versions skip this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = ctx.getString(R.string.daily_channel_name)
            val descriptionText = ctx.getString(R.string.daily_channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(dailyChannelID, name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

}
