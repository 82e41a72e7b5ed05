package tv.garverio.core.flows

import tv.garverio.core.spec.DecodeResult
import tv.garverio.core.spec.LauncherConfigCodec
import tv.garverio.core.spec.LauncherConfigDoc
import tv.garverio.core.model.TvId

/**
 * The card lineup, in one rule. A user's choice wins outright; only with no choice
 * does a decodable byte overlay supply `moduleCards`; otherwise the given fallback
 * stands.
 */
object Cards {
    /** Manage's seed. */
    const val MANAGE_DEFAULT = true

    /** Setup's seed. */
    const val SETUP_DEFAULT = false

    /**
     * A saved choice wins even when it is false. A null or undecodable overlay falls through to
     * fallback. Example: of(null, null, true) gives true.
     */
    fun of(saved: Boolean?, overlay: ByteArray?, fallback: Boolean): Boolean =
        saved
            ?: (overlay?.let { LauncherConfigCodec.decode(it) as? DecodeResult.Ok }?.doc?.moduleCards
                ?: fallback)

    /**
     * The current value for one screen: the choice if there is one, else the overlay
     * already in hand, else the overlay of the TV's latest stored snapshot, else true.
     */
    suspend fun current(
        deps: ManageDeps,
        tvId: TvId,
        choice: HomeChoice?,
        overlay: ByteArray? = null,
    ): Boolean = of(saved = choice?.cards, overlay = overlay ?: deps.snapshots.latest(tvId)?.launcherOverlay, fallback = true)
}
