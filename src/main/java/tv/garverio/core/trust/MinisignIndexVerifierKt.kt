@file:JvmName("MinisignIndexVerifierKt")

package tv.garverio.core.trust

import tv.garverio.core.model.Module
import tv.garverio.core.model.ModuleVersion
import tv.garverio.core.model.Tier

/**
 * The newest catalog entry for [module] whose artifact hash and signer are not revoked. A REVOKED or
 * QUARANTINED module has nothing installable. Versions are considered newest-first and each is
 * checked on its own.
 */
fun VerifiedIndex.installable(module: Module): ModuleVersion? {
    // A blocked tier returns null without looking at any version.
    if (module.tier == Tier.REVOKED || module.tier == Tier.QUARANTINED) return null
    // One set holds both artifact hashes and signer hashes, and both are checked against it.
    val revoked = revocations.toSet()
    // A revoked newest version falls through to the next older one. The result is null if versions
    // is empty or all are revoked.
    return module.versions
        .sortedByDescending { it.versionCode }
        .firstOrNull { it.artifact.sha256 !in revoked && it.artifact.signer !in revoked }
}
