/*
 * Exposes three boolean feature switches from Firebase Remote Config as LiveData that notifies
 * observers only on change. Starting values are read when the object is first used; init then
 * loads XML defaults, fetches, activates, and writes refreshed values back into the same backing
 * fields.
 */
package uk.ac.mitedor.timetables2

import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

object FeatureFlag {


    val remoteConfig = FirebaseRemoteConfig.getInstance()

    private val _dayView = MutableLiveData(
            remoteConfig.getBoolean("show_day_view"))
    private val _multiDots = MutableLiveData(
            remoteConfig.getBoolean("show_multi_dots"))
    private val _calSync = MutableLiveData(
            remoteConfig.getBoolean("show_calendar_sync"))

    /**
     * Val for a feature that allows day-view of calendar items
     */
    val dayView: LiveData<Boolean> = _dayView.distinctUntilChanged()
    val multiDots: LiveData<Boolean> =_multiDots.distinctUntilChanged()
    val syncCalendar: LiveData<Boolean> = _calSync.distinctUntilChanged()

    init {
        Log.d("FLAG", "init")

        Log.d("FLAG", "Remote config is initially: "+remoteConfig.all.toString())
        logConfig("INIT",remoteConfig)

        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
        logConfig("AFTER DEFAULTS",remoteConfig)
        // 3600 is the cache expiry in seconds; activate runs once the fetch finishes, whether it
        // succeeded or failed.
        remoteConfig.fetch(3600).addOnCompleteListener {
            remoteConfig.activate().addOnSuccessListener {
                logConfig("AFTER UPDATE/APPLY",remoteConfig)

                // Setting value directly relies on the success listener running on the main
                // thread, the default for these task listeners.
                _dayView.value =  remoteConfig.getBoolean("show_day_view")
                _multiDots.value = remoteConfig.getBoolean("show_multi_dots")
                _calSync.value = remoteConfig.getBoolean("show_calendar_sync")
            }
        }
    }

    fun logConfig(flag: String, remoteConfig: FirebaseRemoteConfig) {

        remoteConfig.all.toList().forEach{
            Log.d("FLAG", "$flag - ${it.first} ${it.second.asBoolean()}")
        }
    }

}
