package tv.garverio.core.flows

import tv.garverio.core.model.LauncherState

/** Records the digest of the launcher pushed onto [tvId], starting from the bundled pin when the TV has no launcher state yet. */
internal suspend fun rememberPushedLook(d: ManageDeps, tvId: String, digest: String) {
    // An unknown TV id records nothing.
    val tv = d.tv(tvId) ?: return
    val pin = d.launcherPin.bundled()
    val current = tv.launcher ?: LauncherState(pin.versionCode, pin.signer, null, null, null)
    // Only the digest fields change; the other launcher fields carry over.
    d.tvs.upsert(tv.copy(launcher = current.copy(sha256 = digest, sha512 = digest)))
}
