package tv.garverio.core.session

import tv.garverio.core.model.Sha256

/** Result of pushing a file. */
data class PushResult(
    val bytes: Long,
    val millis: Long,
    /** Device-side hash, or null if there is none. */
    val remoteSha256: Sha256?,
)
