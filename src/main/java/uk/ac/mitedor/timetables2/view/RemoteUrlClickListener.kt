/*
 * Click listener that launches an ACTION_VIEW intent for the event's remoteUrl from the given
 * fragment, so whichever app handles that URI opens it.
 */
package uk.ac.mitedor.timetables2.view

import android.content.Intent
import android.net.Uri
import android.view.View
import uk.ac.mitedor.timetables2.model.TimetableItem

internal class RemoteUrlClickListener(
    private val event: TimetableItem,
    private val fragment: ViewEventFragment
) : View.OnClickListener {
    override fun onClick(v: View?) {
        fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(event.remoteUrl)))
    }
}
