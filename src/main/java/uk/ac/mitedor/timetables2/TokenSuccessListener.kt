/*
 * When the instance ID task succeeds, registers the resulting token with MessagingService for the
 * activity, off the main thread on the IO dispatcher.
 */
package uk.ac.mitedor.timetables2

import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.iid.InstanceIdResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import uk.ac.mitedor.timetables2.service.MessagingService

internal class TokenSuccessListener(private val activity: MainActivity) :
    OnSuccessListener<InstanceIdResult> {
    override fun onSuccess(result: InstanceIdResult?) {
        CoroutineScope(Dispatchers.IO).launch {
            // A null result throws here, inside the coroutine.
            MessagingService().register(activity, result!!.token)
        }
    }
}
