/*
 * Dialog click listener that only dismisses the dialog, ignoring a null one.
 */
package uk.ac.mitedor.timetables2

import android.content.DialogInterface

internal object LogoutCancelListener : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }

}
