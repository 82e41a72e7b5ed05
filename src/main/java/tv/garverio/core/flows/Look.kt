package tv.garverio.core.flows

import tv.garverio.core.model.BlobRef
import tv.garverio.core.model.LauncherState
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Sha256
import tv.garverio.core.model.TvId
import tv.garverio.core.spec.DockLayers
import tv.garverio.core.spec.LauncherConfigDoc
import tv.garverio.core.spec.Theme
import tv.garverio.core.store.BlobStore

/**
 * The encoded launcher config, staged through the shared [BlobStore]. [doc] is the typed config (cards flag applied, dock
 * layered in); [digest] is the sha256 of the encoded config; [config]/[wallpaper] are the staged refs. Built from a
 * resolved [Theme], or from an empty config when no theme was given.
 */
class Look private constructor(
    val doc: LauncherConfigDoc,
    /** sha256 of the encoded config bytes. */
    val digest: String,
    val config: BlobRef,
    val wallpaper: BlobRef?,
) {
    companion object {
        /**
         * Encode [theme] + [dock] + [cards] into a [Look] and stage the encoded bytes. [dock] is layered into the theme's
         * doc (or an empty one), then the cards flag is applied.
         *
         * @param cards the target mode (on = cards, off = classic), applied unconditionally.
         */
        suspend fun encode(
            encoder: ConfigEncoder,
            blobs: BlobStore,
            theme: Theme?,
            dock: List<PackageName>,
            cards: Boolean,
        ): Look {
            // Without a theme, the dock still layers onto an empty config and the wallpaper ref
            // stays null.
            val base = theme?.doc ?: LauncherConfigDoc()
            // The cards flag is set after the dock is layered in, so it overrides whatever the
            // theme doc or DockLayers left there.
            val doc = DockLayers.applyTo(base, dock).copy(moduleCards = cards)
            val encoded = encoder.encode(doc)
            // The digest is taken over the same encoded bytes that are staged next, so it always
            // matches the stored config.
            val digest = sha256Of(encoded).value
            val config = blobs.putBytes(encoded)
            return Look(doc, digest, config, theme?.wallpaper)
        }
    }
}

/** Records the digest of the launcher pushed onto [tvId], starting from the bundled pin when the TV has no launcher state yet. */
internal suspend fun rememberPushedLook(d: ManageDeps, tvId: TvId, digest: String) {
    // An unknown TV id records nothing.
    val tv = d.tv(tvId) ?: return
    val pin = d.launcherPin.bundled()
    val current = tv.launcher ?: LauncherState(pin.versionCode, pin.signer, null, null)
    // Only the digest fields change; the other launcher fields carry over.
    d.tvs.upsert(tv.copy(launcher = current.copy(overlayDigest = Sha256(digest), ourOverlayDigest = Sha256(digest))))
}
