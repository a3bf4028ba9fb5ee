package uk.ac.mitedor.timetables2.syncadapter

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

/**
 * Bridge required to enable adapter to be configured as a sync adapter shared between applications
 * and this service updating the calendars
 */
class TimetableSyncService : Service() {
    /**
     * The adapter is shared by every instance of this service and created at most once per
     * process.
     */
    companion object {
        /**
         * Object to use as a thread-safe lock
         */
        private val sSyncAdapterLock = Any()
        /**
         * Instance of the sync adapter used
         */
        private var sSyncAdapter: TimetableCalendarSyncAdapter? = null
    }

    override fun onCreate() {
        Log.d("SYNC", "Sync Service created")
        synchronized(sSyncAdapterLock) {
            if (sSyncAdapter == null) {
                // The application context is kept so the shared adapter does not hold on to this
                // service.
                sSyncAdapter = TimetableCalendarSyncAdapter(applicationContext, true)
            }
        }
    }

    /**
     * Gets the binder needed to connect to the sync adapter
     */
    override fun onBind(intent: Intent): IBinder {
        Log.d("SYNC", "Sync Service bound")
        // Throws if onCreate did not set the adapter or it has no binder.
        sSyncAdapter?.let {
            val binder = it.syncAdapterBinder
            if(binder != null) {
                return binder
            }
        }
        throw IllegalStateException()
    }
}
