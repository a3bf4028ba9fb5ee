package uk.ac.mitedor.timetables2.reciever

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import uk.ac.mitedor.timetables2.util.NotificationMarshaller

// This gets called at midnight to update the set notifications for the new day
class MidnightAlarmReciever: BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // The system passes a non-null context, so !! only satisfies the nullable signature.
        NotificationMarshaller(context!!).sortTodaysAlarms()
    }

}
