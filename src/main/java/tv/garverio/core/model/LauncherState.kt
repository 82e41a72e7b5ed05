package tv.garverio.core.model

/**
 * Private constructor; both overlay digests are nullable, each independently of the other.
 */
data class LauncherState private constructor(
    val versionCode: Long,
    val signer: Sha256,
    val overlayDigest: Sha256?,
    val ourOverlayDigest: Sha256?,
)
