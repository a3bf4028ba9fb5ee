/*
 * Handles a click that starts calendar sync. If write-calendar permission is already granted, it
 * calls the activity's setupCalendarSync at once; otherwise it requests write and read calendar
 * access. When the system says a rationale should be shown, an alert explains the need first, and
 * its ok button passes the request to CalendarPermissionDialogListener.
 */
package uk.ac.mitedor.timetables2

import android.Manifest
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

internal class CalendarPermissionClickListener(
    val activity: MainActivity,
    private val header: ViewGroup
) : View.OnClickListener {
    override fun onClick(view: View?) {
        if (ContextCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_CALENDAR
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Cancel only dismisses the alert, so no request is made on that path.
            if (activity.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_CALENDAR)) {
                AlertDialog.Builder(activity)
                    .setTitle("Permission required")
                    .setMessage("This requires permission to access your calendars. Is this ok?")
                    .setPositiveButton("ok", CalendarPermissionDialogListener(this))
                    .setNegativeButton("Cancel", CalendarCancelListener).show()
            } else {
                val permissions =
                    arrayOf(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR)
                // This uses the same request code, 314, as the dialog path.
                ActivityCompat.requestPermissions(
                    activity,
                    permissions,
                    CalendarPermissionDialogListener.requestCode
                )
            }
        } else {
            activity.setupCalendarSync()
        }
    }
}
