/*
 * Stores timetable data on the device. The blocking entry point saves the user's name and id to
 * shared preferences, then runs the suspending routine. That routine deletes stored items missing
 * from the new schedule and converts each scheduled item into a TimetableItem carrying its day at
 * local midnight and its week. It then flags back-to-back and clashing items by comparing each
 * item with the others on the same day, and inserts the whole list. The flags are set on the
 * in-memory list, so they must be computed before the insert.
 */
package uk.ac.mitedor.timetables2.util

import android.content.Context

import java.util.Calendar
import java.util.Date

import kotlinx.coroutines.runBlocking

import uk.ac.mitedor.timetables2.data.TimetableData
import uk.ac.mitedor.timetables2.model.TimetableDatabase
import uk.ac.mitedor.timetables2.model.TimetableItem

class TimetableDataUtils {
    companion object {
        /**
         * Preferences are written synchronously with commit. Database population then blocks the
         * calling thread, so this returns once the items are stored; call it off the main thread.
         */
        fun populateDatabase(ctx: Context, timetable: TimetableData) {
            val prefs = ctx.getSharedPreferences("userInfo", Context.MODE_PRIVATE)
            prefs.edit()
                .putString("userRealName", timetable.user.name)
                .putString("userId", timetable.user.id)
                .commit()
            runBlocking {
                suspendPopulateDatabase(ctx, timetable)
            }
        }

        /**
         * Returns the day with hour and minute taken from an hours-and-minutes string, so "14:05"
         * gives 14 and 5. Seconds and milliseconds stay as in the day, which is midnight for items
         * built below. A string without a colon, or with non-numeric parts, throws.
         */
        private fun stringToCalendar(day: Date, time: String): Calendar {
            val cal = Calendar.getInstance()
            cal.timeInMillis = day.time
            val split = time.split(":")
            cal.set(Calendar.HOUR_OF_DAY, split[0].toInt())
            cal.set(Calendar.MINUTE, split[1].toInt())
            return cal
        }

        suspend fun suspendPopulateDatabase(
            ctx: Context,
            timetable: TimetableData,
        ) {
            val db = TimetableDatabase.getDatabase(ctx)
            val dao = db.TimetableItemDao()

            // cleanup existing data
            val newItemIdSet = timetable.schedule.flatMap { it.items.map { it.uniqueId } }
            val existingItems = dao.getAllDirect().map { it.uniqueId }
            // Ids that are stored but absent from the new schedule are deleted: stored a, b, c
            // against new b, c, d deletes only a.
            val cleanupItems = existingItems.subtract(newItemIdSet)
            for (id in cleanupItems)
                dao.delete(id)

            // parse the new schedule & insert new data
            val items = ArrayList<TimetableItem>()
            for (x in timetable.schedule) {
                val cal = Calendar.getInstance()
                // The date string holds year, month and day separated by hyphens; Calendar months
                // count from zero, so month 3 is stored as 2.
                val ymd = x.date.split("-").map { it.toInt() }
                cal.set(Calendar.YEAR, ymd[0])
                cal.set(Calendar.MONTH, ymd[1] - 1)
                cal.set(Calendar.DATE, ymd[2])
                // Zeroing the time fields gives every item of one day an equal date, which the
                // same-day filter in the clash check relies on.
                cal.set(Calendar.MILLISECOND, 0)
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MINUTE, 0)
                cal.set(Calendar.HOUR_OF_DAY, 0)
                val date = cal.time
                val week = x.week
                items += x.items.map {
                    TimetableItem(
                        it.uniqueId,
                        it.activityDescription,
                        it.activityId,
                        it.activityName,
                        it.activityType,
                        it.academics,
                        it.allDayActivity == "true",
                        it.departmentHostKey,
                        it.departmentName,
                        it.endTime,
                        it.activityDurationMins,
                        it.locations,
                        it.moduleDescription,
                        it.moduleId,
                        it.moduleUrl,
                        it.startTime,
                        x.dateDescription,
                        it.streamId ?: "",
                        false,
                        false,
                        date,
                        week,
                        it.isRemote,
                        it.remoteType,
                        it.remoteText1,
                        it.auth,
                        it.remoteUrl,
                        it.deliveryType
                    )
                }
            }

            // check for clashes & back2backs
            for (item in items) {
                if(item.allDayActivity) // don't worry about all-day events
                    continue
                val filteredOverlaps = items.filter { it != item && it.date == item.date && !it.allDayActivity }
                // Times are compared as text: an item from 09:00 to 10:00 and another from 10:00
                // to 11:00 are each flagged back-to-back on their own turn.
                if (filteredOverlaps.find { it.startTime == item.endTime || it.endTime == item.startTime } != null)
                    item.isB2B = true
                val itemStart = stringToCalendar(item.date, item.startTime)
                val itemEnd = stringToCalendar(item.date, item.endTime)
                for (other in filteredOverlaps) {
                    val otherStart = stringToCalendar(item.date, other.startTime)
                    val otherEnd = stringToCalendar(item.date, other.endTime)
                    // This flags only the item being visited. The other item is flagged when its
                    // own turn comes; an item that holds the other within it clashes too.
                    if (((otherStart.before(itemStart) && otherEnd.after(itemStart)) || (otherStart.before(itemEnd) && otherEnd.after(itemEnd)) || (itemStart.before(otherStart) && otherEnd.before(itemEnd)) || other.startTime == item.startTime || other.endTime == item.endTime) && item.eventDurationMins.toInt() < 360
                        && other.eventDurationMins.toInt() < 360 // events of 6 hours or more never count as clashes
                    ) {
                        item.isClash = true
                    }
                }
            }

            // insert database
            dao.addItem(*items.toTypedArray())
        }
    }

}
