/*
 * Immutable APK description: package, version code and name, signer, sha256, size, method.
 */
package tv.garverio.core.model

data class ApkInfo(
    val pkg: PackageName,
    val versionCode: Long,
    val versionName: String,
    val signer: Sha256,
    val sha256: Sha256,
    val size: Long,
    val method: String,
)
