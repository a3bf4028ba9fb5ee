/*
 * Dialog click listener that dismisses the dialog; a null dialog is ignored.
 */
package uk.ac.mitedor.timetables2

import android.content.DialogInterface

internal object CalendarCancelListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }

}
