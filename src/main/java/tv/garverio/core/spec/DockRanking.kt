package tv.garverio.core.spec

import tv.garverio.core.model.PackageName
import tv.garverio.core.model.Profile

/**
 * Picks what goes on the dock for this TV, from the profile and whatever is actually installed.
 */
public object DockRanking {

    /**
     * The installed packages ordered for the dock.
     */
    public fun pick(
        profile: Profile?,
        installed: Set<PackageName>,
        hasInputs: Boolean,
        liveTv: PackageName?,
        locale: String,
    ): List<PackageName> = DockRankingImpl.pick(profile, installed, hasInputs, liveTv, locale)
}
