package tv.garverio.core.flows

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Whether the app is in the foreground; set by the host, observed through [foreground]. */
class AppForeground(initial: Boolean = false) {
    private val state = MutableStateFlow(initial)
    val foreground: StateFlow<Boolean> = state.asStateFlow()

    /**
     * StateFlow ignores equal values, so repeating the same state doesn't re-notify collectors.
     */
    fun set(foreground: Boolean) {
        state.value = foreground
    }
}
