/*
 * Immutable record of one package's enable state, version, optional signer digest, label and
 * flags.
 */
package tv.garverio.core.model

data class PackageState(
    val enabled: EnabledState,
    val system: Boolean,
    val versionCode: Long,
    val signer: Sha256?,
    val persistent: Boolean,
    val tvInput: Boolean,
    val label: String?,
    val installedByUs: Boolean,
)
