// Stand-in for androidx.slice.Slice (slice-core), which the registry does not serve.
// Own code written from its callers in src/main/java; only the members they use.
package androidx.slice

import android.net.Uri
import androidx.slice.builders.SliceAction

/**
 * The content a [SliceProvider] binds for [uri]: the rows a
 * [androidx.slice.builders.ListBuilder] was given, in the order they were added.
 *
 * @property ttl The time to live the builder was given, ListBuilder.INFINITY for no expiry.
 */
class Slice(val uri: Uri, val ttl: Long, val rows: List<Row>) {

    /**
     * One row of the slice: its title and the action run when it is tapped.
     */
    class Row(val title: CharSequence?, val primaryAction: SliceAction?)
}
