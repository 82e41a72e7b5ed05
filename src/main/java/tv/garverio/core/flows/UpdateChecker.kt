package tv.garverio.core.flows

// Returns a version name newer than current, or null.
fun interface UpdateChecker {
    /**
     * A suspend function, so it must be called from a coroutine.
     */
    suspend fun latestNewerThan(current: String): String?
}
