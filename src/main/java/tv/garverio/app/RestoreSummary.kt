package tv.garverio.app

/**
 * Outcome of a restore check: change count, which modes can run, whether a write is pending, and
 * the wording shown to the user.
 */
data class RestoreSummary(
    val changes: Int,
    val legacyOrdering: Boolean,
    val pending: Boolean,
    val lastAvailable: Boolean,
    val baselineAvailable: Boolean,
    val explanation: String,
)
