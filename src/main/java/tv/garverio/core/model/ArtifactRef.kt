/*
 * Pairs an artifact URL with its size, sha256 and signer values.
 */
package tv.garverio.core.model

data class ArtifactRef(
    val url: String,
    val size: Long,
    val sha256: Sha256,
    val signer: Sha256,
)
