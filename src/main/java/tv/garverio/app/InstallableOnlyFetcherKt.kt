@file:JvmName("InstallableOnlyFetcherKt")

package tv.garverio.app

import tv.garverio.core.model.ArtifactRef
import tv.garverio.core.trust.VerifiedIndex
import tv.garverio.core.trust.installable

/**
 * True if [ref] is neither revoked by hash nor by signer and is the artifact of some
 * version of an installable module in this index.
 */
fun VerifiedIndex.offers(ref: ArtifactRef): Boolean {
    // One set holds the revoked hashes and revoked signers together.
    val revoked = revocations.toSet()
    if (ref.sha256 in revoked || ref.signer in revoked) return false
    return modules.any { module ->
        installable(module) != null &&
            module.versions.any { it.artifact == ref }
    }
}
