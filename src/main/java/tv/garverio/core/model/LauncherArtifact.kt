package tv.garverio.core.model

/**
 * The constructor is private, so only code inside this class can create instances.
 */
data class LauncherArtifact private constructor(
    val pkg: PackageName,
    val versionCode: Long,
    val versionName: String,
    val sha256: Sha256,
    val signer: Sha256,
    val blob: BlobRef,
)
