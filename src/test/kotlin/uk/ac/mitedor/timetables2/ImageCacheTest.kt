package uk.ac.mitedor.timetables2

import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageCacheTest {
    /** Resuming MainActivity signed in loads the header photo through Coil's default loader into its disk cache. */
    @Test
    fun headerPhotoLandsInDiskCache() {
        val app = Host.start()
        signIn(app)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val userInfo = app.getSharedPreferences("userInfo", 0)
        fun userId() = userInfo.getString("userId", "")!!
        fun photo() = "https://services.example/rail/photo-ttapp.php?id=${userId()}&"
        val cache = File(app.filesDir, "image_cache")
        // An OkHttp cache entry: "<key>.0" holds the URL and the response headers, "<key>.1" the body.
        Host.idleUntil { userId().isNotEmpty() && cache.listFiles()!!.any { it.name.endsWith(".0") && it.readText().startsWith(photo()) } }
        val userId = userId()
        val photo = photo()
        assertTrue(Host.server.log().any { it.startsWith("GET services.example /rail/photo-ttapp.php?id=$userId&") })
        val entry = cache.listFiles()!!.single { it.name.endsWith(".0") && it.readText().startsWith(photo) }
        assertTrue(entry.readText().contains("Cache-Control: max-age=86400"))
        val body = File(cache, entry.name.replace(".0", ".1")).readBytes()
        assertTrue(String(body, 1, 3) == "PNG")
    }
}
