package uk.ac.mitedor.timetables2.util

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.preference.PreferenceManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

import java.util.Calendar
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.model.TimetableDatabase
import uk.ac.mitedor.timetables2.reciever.MidnightAlarmReciever
import uk.ac.mitedor.timetables2.workers.DailyNotificationWorker
import uk.ac.mitedor.timetables2.workers.NotificationWorker

/**
 * Schedules the reminders: one NotificationWorker before each of today's events that is still to
 * come, the DailyNotificationWorker summary at the chosen time of day, and a midnight alarm that
 * sorts out the next day's reminders.
 */
class NotificationMarshaller(private val ctx: Context) {
    companion object {
        /**
         * These channel ids must match the ones NotificationWorker and DailyNotificationWorker
         * post to.
         */
        private const val activityChannelID = "Activity"
        private const val dailyChannelID = "DAILY"

        /**
         * Every event reminder carries this tag, so one call cancels them all. Each is also unique
         * work named by the tag and the event's id, so two overlapping calls leave one per event.
         */
        private const val activityTag = "activityNotification"
        private const val dailyWorkName = "dailyNotification"

        /**
         * Request code of the midnight alarm; setting it again replaces the earlier alarm.
         */
        private const val midnightRequestCode = 44

        /**
         * Create the notification channels and set the daily alarm for midnight.
         *
         * @param ctx the Android context
         */
        fun setup(ctx: Context) {
            // Channels exist only from API 26; creating an existing channel again changes nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val notificationManager =
                    ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                val activityChannel = NotificationChannel(activityChannelID,
                    ctx.getString(R.string.activity_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
                activityChannel.description = ctx.getString(R.string.activity_channel_description)
                notificationManager.createNotificationChannel(activityChannel)
                val dailyChannel = NotificationChannel(dailyChannelID,
                    ctx.getString(R.string.daily_channel_name), NotificationManager.IMPORTANCE_DEFAULT)
                dailyChannel.description = ctx.getString(R.string.daily_channel_description)
                notificationManager.createNotificationChannel(dailyChannel)
            }

            // The first run is at the coming midnight, then once a day.
            val midnight = Calendar.getInstance()
            midnight.setStartOfDay()
            midnight.add(Calendar.DAY_OF_YEAR, 1)
            val intent = Intent(ctx, MidnightAlarmReciever::class.java)
            val pi = PendingIntent.getBroadcast(ctx, midnightRequestCode, intent, 0)
            val alarmManager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, midnight.timeInMillis, AlarmManager.INTERVAL_DAY, pi)
        }

        /**
         * Schedule the daily summary at "notificationTime" (minutes after midnight): today if that
         * time is still to come, else tomorrow. It replaces any summary already scheduled.
         *
         * @param ctx the Android context
         */
        fun setupDailyworker(ctx: Context) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
            val minutes = prefs.getInt("notificationTime", 480)
            val now = Calendar.getInstance()
            val next = Calendar.getInstance()
            next.setStartOfDay()
            next.set(Calendar.HOUR_OF_DAY, minutes / 60)
            next.set(Calendar.MINUTE, minutes % 60)
            if (!next.after(now)) {
                next.add(Calendar.DAY_OF_YEAR, 1)
            }
            val request = OneTimeWorkRequestBuilder<DailyNotificationWorker>()
                .setInitialDelay(next.timeInMillis - now.timeInMillis, TimeUnit.MILLISECONDS)
                .build()
            WorkManager.getInstance(ctx).enqueueUniqueWork(dailyWorkName, ExistingWorkPolicy.REPLACE, request)
        }
    }

    /**
     * Replace the reminders of today's events, and reschedule the daily summary. Each reminder
     * comes "preAlarmTimeMins" minutes before its event starts; events whose reminder time has
     * passed get none. With "activityNotifications" off, no reminders are set.
     */
    fun sortTodaysAlarms() {
        setupDailyworker(ctx)

        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val workManager = WorkManager.getInstance(ctx)
        workManager.cancelAllWorkByTag(activityTag)
        if (!prefs.getBoolean("activityNotifications", true)) {
            return
        }
        // Stored as a String by the settings screen.
        val preAlarmMins = prefs.getString("preAlarmTimeMins", "10")?.toIntOrNull() ?: 10

        val today = Calendar.getInstance()
        today.setStartOfDay()
        val dao = TimetableDatabase.getDatabase(ctx).TimetableItemDao()
        // The database cannot be read on the main thread, where most callers run.
        CoroutineScope(Dispatchers.IO).launch {
            val items = dao.getItemsForDateSuspend(today.time)
            val now = Calendar.getInstance().timeInMillis
            for (item in items) {
                // startTime is "H:mm" on the item's day.
                val start = Calendar.getInstance()
                start.timeInMillis = item.date.time
                val split = item.startTime.split(":")
                start.set(Calendar.HOUR_OF_DAY, split[0].toInt())
                start.set(Calendar.MINUTE, split[1].toInt())
                val alarmTime = start.timeInMillis - preAlarmMins * 60 * 1000L
                if (alarmTime < now) {
                    continue
                }
                val title = if (item.activityDescription.isNotBlank()) item.activityDescription else item.activityName
                val where = if (item.locations.isNotEmpty()) " in " + item.locations.joinToString(", ") { it.locationDesc } else ""
                val request = OneTimeWorkRequestBuilder<NotificationWorker>()
                    .setInitialDelay(alarmTime - now, TimeUnit.MILLISECONDS)
                    .setInputData(workDataOf("notification" to "${item.startTime}-${item.endTime}: $title$where"))
                    .addTag(activityTag)
                    .build()
                workManager.enqueueUniqueWork("$activityTag-${item.uniqueId}", ExistingWorkPolicy.REPLACE, request)
            }
        }
    }
}
