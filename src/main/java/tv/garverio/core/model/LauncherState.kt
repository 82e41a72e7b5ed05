package tv.garverio.core.model

/**
 * Both overlay digests are nullable, each independently of the other.
 */
data class LauncherState(
    val versionCode: Long,
    val signer: Sha256,
    val overlayDigest: Sha256?,
    val ourOverlayDigest: Sha256?,
)
