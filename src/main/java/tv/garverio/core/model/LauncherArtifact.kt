package tv.garverio.core.model

/**
 * A launcher APK pinned by the app: its package, version, hashes and the blob holding it.
 */
data class LauncherArtifact(
    val pkg: PackageName,
    val versionCode: Long,
    val versionName: String,
    val sha256: Sha256,
    val signer: Sha256,
    val blob: BlobRef,
)
