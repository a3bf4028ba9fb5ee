/*
 * Confirms logout: dismisses the dialog, then calls the activity's logout through the owning click
 * listener.
 */
package uk.ac.mitedor.timetables2

import android.content.DialogInterface

internal class LogoutDialogListener(private val owner: LogoutClickListener) :
    DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
        owner.activity.logout()
    }

}
