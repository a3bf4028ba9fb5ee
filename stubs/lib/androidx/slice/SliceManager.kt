// Stand-in for androidx.slice.SliceManager (slice-core), which the registry does not serve.
// Own code written from its callers in src/main/java (MainApplication); only the members it calls.
package androidx.slice

import android.content.Context
import android.net.Uri

/**
 * Keeps the record of which packages may bind which slice URIs. Grants are kept in the
 * "slice_permissions" shared preferences: one key per slice URI, holding the set of packages.
 */
class SliceManager private constructor(private val context: Context) {

    /**
     * Lets [toPackage] bind the slices under [uri].
     */
    fun grantSlicePermission(toPackage: String, uri: Uri) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val packages = prefs.getStringSet(uri.toString(), emptySet())!!.toMutableSet()
        packages.add(toPackage)
        prefs.edit().putStringSet(uri.toString(), packages).apply()
    }

    companion object {
        private const val PREFS_NAME = "slice_permissions"

        @JvmStatic
        fun getInstance(context: Context): SliceManager = SliceManager(context.applicationContext ?: context)
    }
}
