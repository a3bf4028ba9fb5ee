/*
 * Exposes whether the device is offline as LiveData, kept current by a coroutine started in
 * viewModelScope at construction that polls the connectivity service every two seconds.
 */
package uk.ac.mitedor.timetables2.model

import android.content.Context
import android.net.ConnectivityManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class OfflineViewModel(ctx: Context): ViewModel() {
    /**
     * Starts false, so observers see online until the first poll.
     */
    private val offlineStatus: MutableLiveData<Boolean> = MutableLiveData(false)
    val offline: LiveData<Boolean>
        get() = offlineStatus

    private val cm: ConnectivityManager = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    init {
        viewModelScope.launch { checkConnectivity() }
    }

    /**
     * Poll the active network every two seconds and post a new offline status when it changes.
     */
    private tailrec suspend fun checkConnectivity() {
        val ni = cm.activeNetworkInfo
        if (ni == null) {
            offlineStatus.postValue(true)
        } else if (offlineStatus.value == ni.isConnectedOrConnecting) {
            // A stored offline flag equal to the connected flag means it is stale, e.g. stored
            // false with no connection posts true.
            offlineStatus.postValue(!ni.isConnectedOrConnecting)
        }
        delay(2000)
        checkConnectivity()
    }
}
