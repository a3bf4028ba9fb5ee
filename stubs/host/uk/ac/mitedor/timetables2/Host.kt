// Part of the Android host stand-in (Robolectric is the host here). Android creates the content providers
// that the manifest declares for start-up (Firebase's init provider, and the androidx.startup provider that
// starts WorkManager) when it starts the app's process; Robolectric only creates a provider when something
// queries it, and does not register the authenticator the manifest declares for the account type, so every
// run starts the app's process through start(), which does that part of the host's work.
// Android also gives every start a new process; a Robolectric sandbox keeps the app's process-wide singletons
// from one test to the next, still bound to the previous test's application, so newProcess() forgets them.
// The stand-in server that answers the app's fixed https hosts is started once per JVM; each start() makes this
// sandbox's copy of it the one that answers.
package uk.ac.mitedor.timetables2

import android.accounts.AccountManager
import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import com.google.firebase.provider.FirebaseInitProvider
import java.nio.file.Paths
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import uk.ac.mitedor.timetables2.alarms.DailyAlarm
import uk.ac.mitedor.timetables2.model.TimetableDatabase
import uk.ac.mitedor.timetables2.syncadapter.TimetableSyncService
import uk.ac.mitedor.timetables2.util.NotificationTokenManager

object Host {
    val server: StandInServer by lazy {
        StandInServer.start(Paths.get("stubs/server/data"), Paths.get(System.getProperty("standin.keystore")),
            "standin".toCharArray(), 443)
    }

    fun start(): Application {
        newProcess()
        server.serve()
        val app = RuntimeEnvironment.getApplication()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "${app.packageName}.firebaseinitprovider")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        shadowOf(AccountManager.get(app)).addAuthenticator("uk.ac.mitedor")
        MapsModule.install(app) // what Play services' maps module hands the maps library on a device
        return app
    }

    /**
     * Forgets the app's process-wide singletons, as a new process would not have them, and the view-model factory
     * that keeps the first Application it was given for every later view model.
     */
    fun newProcess() {
        for ((c, field) in listOf(TimetableDatabase::class.java to "INSTANCE", DailyAlarm::class.java to "instance",
                NotificationTokenManager::class.java to "instance", TimetableSyncService::class.java to "sSyncAdapter",
                ViewModelProvider.AndroidViewModelFactory::class.java to "sInstance"))
            c.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }

    /**
     * Runs the main looper until [done] holds, letting background work (network, Room) finish meanwhile. The bound
     * leaves room for a whole download on a heavily loaded machine.
     */
    fun idleUntil(timeoutMs: Long = 30000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out waiting" }
            Thread.sleep(20)
        }
    }
}
