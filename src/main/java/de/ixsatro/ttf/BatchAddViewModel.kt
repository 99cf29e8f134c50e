/*
 * Builds a PrjCalendar from an id off the main thread and publishes it through calendar, using
 * postValue because the work runs on Default.
 */
package de.ixsatro.ttf

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.ixsatro.ttf.calendar.PrjCalendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BatchAddViewModel : ViewModel() {

    val calendar = MutableLiveData<PrjCalendar>()

    fun loadCalendar(id: Long) {
        viewModelScope.launch(Dispatchers.Default) {
            calendar.postValue(PrjCalendar(id, null))
        }
    }

}
