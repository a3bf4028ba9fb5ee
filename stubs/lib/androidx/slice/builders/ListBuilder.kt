// Stand-in for androidx.slice.builders.ListBuilder (slice-builders), which the registry does not
// serve. Own code written from its callers in src/main/java (TodaySliceProvider); only the
// members they use.
package androidx.slice.builders

import android.content.Context
import android.net.Uri
import androidx.slice.Slice

/**
 * Builds a [Slice] for [uri] from the rows added to it, in order.
 *
 * @property ttl How long the slice stays valid in milliseconds, or [INFINITY].
 */
class ListBuilder(context: Context, private val uri: Uri, private val ttl: Long) {

    private val rows = mutableListOf<Slice.Row>()

    /**
     * Adds the row [builder] describes below the rows already added.
     */
    fun addRow(builder: RowBuilder): ListBuilder {
        rows.add(Slice.Row(builder.title, builder.primaryAction))
        return this
    }

    /**
     * The slice holding every row added so far.
     */
    fun build(): Slice = Slice(uri, ttl, rows.toList())

    /**
     * Describes one row: its title and the action run when it is tapped.
     */
    class RowBuilder {
        internal var title: CharSequence? = null
        internal var primaryAction: SliceAction? = null

        fun setTitle(title: CharSequence?): RowBuilder {
            this.title = title
            return this
        }

        fun setPrimaryAction(action: SliceAction): RowBuilder {
            primaryAction = action
            return this
        }
    }

    companion object {
        /**
         * A time to live that never expires.
         */
        const val INFINITY = -1L

        /**
         * Shows an action's image as an icon.
         */
        const val ICON_IMAGE = 0
    }
}
