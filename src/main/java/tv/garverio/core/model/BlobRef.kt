package tv.garverio.core.model

/** Content-addressed blob referenced by a change. */
data class BlobRef(
    val sha256: Sha256,
    val size: Long,
    val path: String,
)
