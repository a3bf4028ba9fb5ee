package uk.ac.mitedor.timetables2

import android.widget.SearchView
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

/** Bound mutable property reference to [MainActivity]'s searchView. */
internal class SearchViewReference(activity: MainActivity) :
    MutablePropertyReference0(activity) {
    /**
     * Both get and set cast the receiver to MainActivity.
     */
    override fun get(): Any? {
        return (receiver as MainActivity).searchView
    }

    /**
     * A null value fails the cast, since the lateinit searchView cannot hold null.
     */
    override fun set(value: Any?) {
        (receiver as MainActivity).searchView = value as SearchView
    }

    override val name: String get() {
        return "searchView"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(MainActivity::class.java)
    }

    /**
     * JVM descriptor of the searchView getter, which must match the property's SearchView type.
     */
    override fun getSignature(): String {
        return "getSearchView()Landroid/widget/SearchView;"
    }
}
