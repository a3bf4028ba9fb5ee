/*
 * Exposes a fragment's map as a Kotlin property reference: get and set cast the stored receiver to
 * ViewEventFragment and forward to its map, while name, owner and signature describe that
 * property.
 */
package uk.ac.mitedor.timetables2.view

import com.google.android.gms.maps.GoogleMap
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound reference to the "map" property of a ViewEventFragment
internal class ViewEventFragmentMapProperty(receiver: ViewEventFragment) : MutablePropertyReference0(receiver) {
    override fun get(): GoogleMap? {
        return (this.receiver as ViewEventFragment).map
    }

    /**
     * A value that is not a GoogleMap fails the cast here.
     */
    override fun set(value: Any?) {
        (this.receiver as ViewEventFragment).map = value as GoogleMap
    }

    public override val name: String = "map"

    public override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(ViewEventFragment::class.java)
    }

    public override fun getSignature(): String {
        return "getMap()Lcom/google/android/gms/maps/GoogleMap;"
    }
}
