// Part of the Android host stand-in (Robolectric is the host here). On a device, Google Play services'
// maps module hands the maps library its marker-icon factory when the first MapView is created
// (MapsInitializer); Robolectric has no Play services, so the map never comes up and no marker icon can be
// made. install() hands the library a factory that does that part of the module's work for the one member
// the app calls (BitmapDescriptorFactory.fromResource: the app's icon decoded into a Bitmap), so the code
// that runs before onMapReady (building marker options) runs as on a device. Host.start() calls it.
package uk.ac.mitedor.timetables2

import android.content.Context
import android.graphics.BitmapFactory
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.internal.maps.zze
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import java.lang.reflect.Proxy

object MapsModule {
    fun install(context: Context) {
        BitmapDescriptorFactory.zza(Proxy.newProxyInstance(zze::class.java.classLoader, arrayOf(zze::class.java)) { _, method, args ->
            val resource = args?.singleOrNull()
            if (method.name != "zza" || resource !is Int) throw UnsupportedOperationException(method.toString())
            ObjectWrapper.wrap(BitmapFactory.decodeResource(context.resources, resource))
        } as zze)
    }
}
