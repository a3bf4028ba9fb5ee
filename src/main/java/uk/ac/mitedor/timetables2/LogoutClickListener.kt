/*
 * On click, shows a cancelable logout confirmation; Yes goes to LogoutDialogListener, which logs
 * the activity out, and No just dismisses it.
 */
package uk.ac.mitedor.timetables2

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog

internal class LogoutClickListener(
    val activity: MainActivity,
    private val header: ViewGroup
) : View.OnClickListener {

    override fun onClick(view: View?) {
        AlertDialog.Builder(activity).apply {
            setTitle("Logout")
            setMessage("Are you sure?")
            setPositiveButton("Yes", LogoutDialogListener(this@LogoutClickListener))
            setNegativeButton("No", LogoutCancelListener)
            // Back also closes the dialog without logging out.
            setCancelable(true)
        }.show()
    }

}
