package tv.garverio.ui.design.component

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Holds one message at a time; a new [show] replaces the previous one. */
class UndoSnackbarState {
    var current: UndoMessage? by mutableStateOf(null)
        private set
    private var next = 0L

    fun show(message: String, actionLabel: String? = null, onAction: () -> Unit) {
        // Each message gets a fresh id, so a stale dismiss(id) cannot clear a newer message.
        next += 1L
        current = UndoMessage(next, message, actionLabel, onAction)
    }

    fun dismiss() {
        current = null
    }

    /** Clears the message only if it is still the one with [id]. */
    internal fun dismiss(id: Long) {
        // Ignores ids of messages already replaced.
        if (current?.id == id) current = null
    }
}
