package tv.garverio.core.flows

// The update-check state: nothing yet, checking, up to date, a newer version, or failed.
sealed interface UpdateCheck {
    data object Idle : UpdateCheck
    data object Checking : UpdateCheck
    data object Latest : UpdateCheck
    /**
     * version holds the newer name; Failed carries no error detail.
     */
    data class Available(val version: String) : UpdateCheck

    data object Failed : UpdateCheck
}
