package tv.garverio.app

/**
 * A pending default-home check for a TV, kept until [deadlineMs].
 */
data class PendingDefaultHome(
    val tvId: String,
    val token: String,
    val original: String,
    val marker: String,
    val deadlineMs: Long,
)
