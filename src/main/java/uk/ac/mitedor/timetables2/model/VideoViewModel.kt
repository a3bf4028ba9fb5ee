/*
 * Holds observable video position and playing flag, starting at zero and paused.
 */
package uk.ac.mitedor.timetables2.model

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

class VideoViewModel : ViewModel() {
    var position = MutableLiveData<Long>(0L)
    var playing = MutableLiveData<Boolean>(false)
}
