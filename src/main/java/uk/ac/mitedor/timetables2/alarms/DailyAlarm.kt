package uk.ac.mitedor.timetables2.alarms

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import uk.ac.mitedor.timetables2.model.TimetableDatabase
import uk.ac.mitedor.timetables2.model.TimetableItemDao
import uk.ac.mitedor.timetables2.reciever.DailyAlarmReciever

/**
 * A class which manages the daily alarm.
 */
class DailyAlarm private constructor(ctx: Context) {
    companion object {
        private lateinit var instance: DailyAlarm

        /**
         * Get an instance of the daily alarm, creating it if necessary.
         *
         * @param ctx the Android context
         * @return an instance of this class
         */
        fun getInstance(ctx: Context): DailyAlarm {
            // The first context passed here is kept for the life of the process; contexts passed
            // on later calls are ignored.
            if (!this::instance.isInitialized)
                instance = DailyAlarm(ctx)

            return instance
        }
    }

    private val db: TimetableItemDao = TimetableDatabase.getDatabase(ctx).TimetableItemDao()

    private val alarmId = 42
    private val pendingIntentId = 43
    private val alarmManager = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private val intent = Intent(ctx, DailyAlarmReciever::class.java)
    /**
     * Request code 43 plus this receiver intent identify the alarm, so cancel only removes alarms
     * set with an equal PendingIntent.
     */
    private val pi = PendingIntent.getBroadcast(ctx, pendingIntentId, intent, PendingIntent.FLAG_ONE_SHOT)

    private val pref: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)

    /**
     * Remove the alarm.
     */
    fun cancelDailyAlarm() {
        alarmManager.cancel(pi)
    }
}
