package tv.garverio.core.model

/**
 * A launcher or curtain APK with the identity it was pinned or verified with.
 */
data class LauncherArtifact(
    val pkg: PackageName,
    val versionCode: Long,
    val versionName: String,
    val sha256: Sha256,
    val signer: Sha256,
    val blob: BlobRef,
)
