// Stand-in for androidx.slice.builders.SliceAction (slice-builders), which the registry does not
// serve. Own code written from its callers in src/main/java (TodaySliceProvider); only the
// members they use.
package androidx.slice.builders

import android.app.PendingIntent
import androidx.core.graphics.drawable.IconCompat

/**
 * An action a slice row runs when tapped: the intent it sends, with the icon and title shown for it.
 *
 * @property imageMode How the icon is shown, e.g. [ListBuilder.ICON_IMAGE].
 */
class SliceAction private constructor(
    val action: PendingIntent,
    val icon: IconCompat,
    val imageMode: Int,
    val title: CharSequence
) {

    companion object {
        /**
         * An action that sends [action], shown with [actionIcon] and [actionTitle].
         */
        @JvmStatic
        fun create(action: PendingIntent, actionIcon: IconCompat, imageMode: Int, actionTitle: CharSequence): SliceAction =
            SliceAction(action, actionIcon, imageMode, actionTitle)
    }
}
