/*
 * Provides the shipped DockPicker as a pure pass-through to DockRanking.
 */
package tv.garverio.core.flows

import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Profile
import tv.garverio.core.spec.DockRanking

/**
 * Internal, so other modules reach it only through DockPicker.ranking.
 */
internal object RankingDockPicker : DockPicker {
    /**
     * Forwards all five arguments unchanged, so ranking order and any null or empty handling are
     * decided by DockRanking.pick.
     */
    override fun pick(
        profile: Profile?,
        installed: Set<PackageName>,
        hasInputs: Boolean,
        liveTv: PackageName?,
        locale: String,
    ): List<PackageName> = DockRanking.pick(profile, installed, hasInputs, liveTv, locale)
}
