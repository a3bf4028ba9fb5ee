/*
 * Shows the user's notifications in two lists: today's with a relative age, and older ones with a
 * formatted date. onCreateView must run first because it stores the root view that both observers
 * search for their LinearLayout. onActivityCreated asks the web service for two LiveData sources
 * off the main thread, then observes both on the main thread. Each emission clears its list and
 * inflates one row per item, or a single placeholder row when the list is empty. The two Calendar
 * and String extensions convert between a Calendar and the "year-month-dayThour:min:sec.ms" text
 * used in NotificationItem.dateTime.
 */
package uk.ac.mitedor.timetables2.view

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import uk.ac.mitedor.timetables2.R
import uk.ac.mitedor.timetables2.data.NotificationItem
import uk.ac.mitedor.timetables2.retrofit.NotificationWebService
import uk.ac.mitedor.timetables2.util.NotificationTokenManager

class NotificationFragment : Fragment() {
    /**
     * Root of the inflated layout, which holds both notification LinearLayouts; it is set in
     * onCreateView and read by every observer callback.
     */
    private lateinit var layout: ViewGroup
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) : View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        layout = inflater.inflate(R.layout.fragment_notification, container, false) as ViewGroup

        return layout
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        NotificationTokenManager.getInstance(requireContext())
        val notificationWebService = NotificationWebService()

        // The web service calls run on the IO dispatcher so they never block the main thread. The
        // coroutine belongs to the view, so leaving the screen cancels it.
        val context = requireContext()
        // Capturing the context before launching means the IO coroutine never calls
        // requireContext, which would throw if the fragment were detached by then.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val todaysNotifications = notificationWebService.getTodaysNotifications(context)
            val olderNotifications = notificationWebService.getOlderNotifications(context)

            // LiveData.observe must be called on the main thread, so registration is moved back
            // to the UI thread.
            withContext(Dispatchers.Main) {
                todaysNotifications.observe(viewLifecycleOwner, Observer {
                    val now = Calendar.getInstance()
                    // Each LiveData emission rebuilds the list from scratch, so rows are not
                    // duplicated when the data changes.
                    layout.findViewById<LinearLayout>(R.id.todayNotifications).removeAllViews()
                    // An empty result is replaced by one placeholder item with id -1, no
                    // description and a timestamp built from the same `now`, so its time label is
                    // skipped below.
                    val notifications = if (it.size == 0) {
                        val presetNotifs = ArrayList<NotificationItem>()
                        presetNotifs.add(
                            NotificationItem(
                                -1,
                                "You don't have any notifications.",
                                "",
                                now.calToTimeStr()
                            )
                        )
                        presetNotifs
                    } else {
                        it
                    }

                    for (notification in notifications) {
                        Log.d("NOTIFICATION", "Showing item $notification")
                        val notificationItem = layoutInflater.inflate(
                            R.layout.notification_layout,
                            layout.findViewById<LinearLayout>(R.id.todayNotifications),
                            false
                        ) as ViewGroup
                        // Every row comes from the same layout file, so this replaces the row's
                        // inflated id with a fresh one.
                        notificationItem.id = View.generateViewId()
                        notificationItem.run {
                            findViewById<TextView>(R.id.notificationTitle).text = notification.title
                            val time = notification.dateTime
                            // String equality to the millisecond; the placeholder always matches
                            // because its timestamp came from `now`, and a real item matches only
                            // if its timestamp is identical.
                            if (time != now.calToTimeStr()) {
                                Log.d("TIME", "time string: ${notification.dateTime}")
                                val notificationTime = notification.dateTime.timeStrToCalendar()
                                val diff =
                                    now.timeInMillis - notificationTime.timeInMillis
                                // toMinutes truncates, and a timestamp later than now gives a
                                // negative diff, which falls into the first branch.
                                val mins = TimeUnit.MILLISECONDS.toMinutes(diff)
                                // Worked example: a 45-minute diff shows "45mins ago", 150 minutes
                                // shows "2hrs 30mins ago", and 700 minutes shows "11hrs ago".
                                if (mins < 60) {
                                    findViewById<TextView>(R.id.notificationTime).text = "${mins}mins ago"
                                } else if (mins < 60 * 10) {
                                    // The minutes part is the total minutes minus whole hours
                                    // times 60, so it stays within 0 to 59.
                                    findViewById<TextView>(R.id.notificationTime).text =
                                        "${TimeUnit.MILLISECONDS.toHours(diff)}hrs ${TimeUnit.MILLISECONDS.toMinutes(
                                            diff
                                        ) - TimeUnit.MILLISECONDS.toHours(diff) * 60}mins ago"
                                } else {
                                    findViewById<TextView>(R.id.notificationTime).text = "${TimeUnit.MILLISECONDS.toHours(diff)}hrs ago"
                                }
                            }

                            findViewById<TextView>(R.id.notificationDescription).text =
                                notification.description
                        }
                        layout.findViewById<LinearLayout>(R.id.todayNotifications)
                            .addView(notificationItem)
                    }
                })

                olderNotifications.observe(viewLifecycleOwner, Observer<List<NotificationItem>>{
                    // Locale.ENGLISH keeps the weekday and month abbreviations in English whatever
                    // the device language is, giving a short weekday, two-digit day, short month
                    // name and four-digit year.
                    val dateFormat = SimpleDateFormat("E dd MMM yyyy", Locale.ENGLISH)
                    layout.findViewById<LinearLayout>(R.id.olderNotifications).removeAllViews()
                    val notifications = if (it.size == 0) {
                        val presetNotifs = ArrayList<NotificationItem>()
                        presetNotifs.add(
                            NotificationItem(
                                -1,
                                "You don't have any notifications.",
                                "",
                                Calendar.getInstance().calToTimeStr()
                            )
                        )
                        presetNotifs
                    } else {
                        it
                    }

                    for (notification in notifications) {
                        Log.d("NOTIFICATION", "Showing item $notification")
                        val notificationItem = layoutInflater.inflate(
                            R.layout.notification_layout,
                            layout.findViewById<LinearLayout>(R.id.olderNotifications),
                            false
                        ) as ViewGroup
                        notificationItem.id = View.generateViewId()
                        notificationItem.run {
                            findViewById<TextView>(R.id.notificationTitle).text = notification.title
                            // The placeholder also holds a valid timestamp, so this parse does not
                            // fail for it.
                            val notificationTime = notification.dateTime.timeStrToCalendar()
                            // The placeholder is detected by its title text rather than its id of
                            // -1, so a real item with this exact title would also show no date.
                            if (notification.title != "You don't have any notifications.")
                                findViewById<TextView>(R.id.notificationTime).text = dateFormat.format(notificationTime.time)
                            findViewById<TextView>(R.id.notificationDescription).text =
                                notification.description
                        }
                        layout.findViewById<LinearLayout>(R.id.olderNotifications).addView(notificationItem)
                    }
                })

            }
        }


        super.onActivityCreated(savedInstanceState)
    }

    /**
     * Builds a local-time string from the Calendar's default-zone fields, padding every part
     * except the year; for example 9:05:07 and 42 ms become "09:05:07.042". MONTH is zero based,
     * hence the +1.
     */
    fun Calendar.calToTimeStr() : String {
        val month = (this[Calendar.MONTH]+1).toString().padStart(2, '0')
        val day = this[Calendar.DATE].toString().padStart(2, '0')
        val hr = this[Calendar.HOUR_OF_DAY].toString().padStart(2, '0')
        val min = this[Calendar.MINUTE].toString().padStart(2, '0')
        val sec = this[Calendar.SECOND].toString().padStart(2, '0')
        val ms = this[Calendar.MILLISECOND].toString().padStart(3, '0')
        val year = this[Calendar.YEAR].toString()
        return "$year-$month-$day" + "T" + "$hr:$min:$sec.$ms"
    }

    /**
     * Reverses calToTimeStr in the default time zone. The input needs a "T", at least three date
     * parts, at least three time parts, and seconds with a "." fraction; fewer parts make the
     * destructuring throw IndexOutOfBoundsException, and non-numeric parts make toInt throw.
     */
    fun String.timeStrToCalendar() : Calendar {
        val cal = Calendar.getInstance()
        val (dateSection, timeSection) = this.split("T")
        val (year, month, day) = dateSection.split("-")
        val (hr, min, sec) = timeSection.split(":")

        cal[Calendar.YEAR] = year.toInt()
        // Calendar months are zero based, so "03" is stored as 2.
        cal[Calendar.MONTH] = month.toInt() - 1
        cal[Calendar.DATE] = day.toInt()
        cal[Calendar.HOUR_OF_DAY] = hr.toInt()
        cal[Calendar.MINUTE] = min.toInt()
        val (actualSec, ms) = sec.split(".")
        cal[Calendar.SECOND] = actualSec.toInt()
        // The fraction is read as a whole number of milliseconds, so "042" becomes 42; only a
        // three-digit fraction keeps its meaning.
        cal[Calendar.MILLISECOND] = ms.toInt()

        return cal
    }

    companion object {
        /**
         * Takes no arguments and builds no Bundle, so it is the same as calling the constructor.
         */
        @JvmStatic
        fun newInstance() : NotificationFragment = NotificationFragment()
    }
}
