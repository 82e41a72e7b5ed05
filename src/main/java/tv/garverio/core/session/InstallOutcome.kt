package tv.garverio.core.session

/** Outcome of an install. */
sealed interface InstallOutcome {
    data object Installed : InstallOutcome
    /**
     * A failure carries a code plus free-text detail. Success carries nothing.
     */
    data class Failed(val code: String, val detail: String) : InstallOutcome
}
