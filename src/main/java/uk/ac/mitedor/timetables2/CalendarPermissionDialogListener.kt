/*
 * Runs the calendar permission request after the user accepts the rationale alert, using the
 * owning click listener's activity.
 */
package uk.ac.mitedor.timetables2

import android.Manifest
import android.content.DialogInterface
import androidx.core.app.ActivityCompat

internal class CalendarPermissionDialogListener(private val owner: CalendarPermissionClickListener) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        val permissions =
            arrayOf(Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR)
        ActivityCompat.requestPermissions(owner.activity, permissions, requestCode)
        dialog?.dismiss()
    }

    companion object {
        /**
         * Shared with CalendarPermissionClickListener's direct request, so both routes report
         * under 314.
         */
        const val requestCode = 314
    }
}
