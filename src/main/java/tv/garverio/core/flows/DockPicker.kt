package tv.garverio.core.flows

import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Profile

/** The dock's substitutable ranking policy. */
fun interface DockPicker {
    /** Ranks the installed packages for the dock, in rank order. */
    fun pick(
        profile: Profile?,
        installed: Set<PackageName>,
        hasInputs: Boolean,
        liveTv: PackageName?,
        locale: String,
    ): List<PackageName>

    /**
     * As a fun interface, DockPicker can be replaced by a lambda; ranking is the shipped
     * implementation.
     */
    companion object {
        /** The shipped heuristic, backed by [tv.garverio.core.spec.DockRanking]. */
        val ranking: DockPicker = RankingDockPicker
    }
}
