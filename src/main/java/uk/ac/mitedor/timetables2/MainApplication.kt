/*
 * Sets up app-wide state at startup by registering the builder Coil uses for its default image
 * loader and granting slice access to the device's voice assistant. The loader may use up to half
 * the available memory for images. Network fetches go through an OkHttp client with a 20 MiB disk
 * cache in the app's files directory and a ProvideCacheInterceptor network interceptor. The
 * assistant is found by querying services for the voice interaction action.
 */
package uk.ac.mitedor.timetables2

import android.app.Application
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.slice.SliceManager
import coil.Coil
import coil.ImageLoader
import coil.ImageLoaderBuilder
import java.io.File
import okhttp3.Cache
import okhttp3.OkHttpClient
import uk.ac.mitedor.timetables2.util.ProvideCacheInterceptor

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        //configure default imager loader for Coil
        //this allows us to use the advanced configuration we want including caching
        Coil.setDefaultImageLoader(::buildDefaultImageLoader)
        grantSlicePermissions()
    }

    private fun buildDefaultImageLoader(): ImageLoader {
        return ImageLoaderBuilder(this.applicationContext)
                .availableMemoryPercentage(0.5) // Use 50% of the application's available memory.
                .crossfade(true)
                .okHttpClient {
                    val cacheDirectory = File(this.filesDir, "image_cache")
                    // Creates the cache directory if it is missing; the result is ignored, so an
                    // existing directory is fine.
                    cacheDirectory.mkdirs()
                    val cache = Cache(cacheDirectory, 20L*1024*1024) // Size in Bytes. 20*1024*1024= 20MiB
                    OkHttpClient
                            .Builder()
                            .cache(cache)
                            .addNetworkInterceptor(ProvideCacheInterceptor())
                            .build()
                }.build()
    }

    private fun grantSlicePermissions(){
        Log.d("SLICE", "setting up slice permissions.")
        // The URI has only the content scheme and the slice authority, with no path.
        val uri =  Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(SLICE_AUTHORITY).build()
        Log.d("SLICE", "uri " + uri)
        val assistant = getAssistantPackage(applicationContext)
        // If no assistant service is found, no permission is granted.
        if (assistant != null) {
            Log.d("SLICE", "assistant " + assistant)
            SliceManager.getInstance(applicationContext)
                .grantSlicePermission(assistant, uri)
        }
    }

    companion object {
        private var SLICE_AUTHORITY = "uk.ac.mitedor.timetables2.slice"
    }

    private fun getAssistantPackage(context: Context): String? {
        val voiceInteractionServiceIntent = Intent("android.service.voice.VoiceInteractionService")
        val resolveInfoList =
            context.packageManager.queryIntentServices(voiceInteractionServiceIntent, 0)
        // When several services match, only the first one in the list is used.
        return if (resolveInfoList.isNotEmpty()) {
            val service = resolveInfoList[0]
            service.serviceInfo.packageName
        } else null
    }
}
