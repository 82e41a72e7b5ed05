package tv.garverio.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope

/**
 * Owns a machine and builds it with the ViewModel's scope, so its work is
 * cancelled when the ViewModel is cleared.
 */
class MachineHost<M>(make: (CoroutineScope) -> M) : ViewModel() {
    /**
     * make runs once, during construction of this ViewModel.
     */
    val machine: M = make(viewModelScope)
}
