package tv.garverio.core.flows

import tv.garverio.core.model.EnabledState
import tv.garverio.core.model.PackageName
import tv.garverio.core.model.PackageState
import tv.garverio.core.model.Snapshot

/**
 * Without a snapshot every package is shown; otherwise only packages whose
 * state is known and not disabled.
 */
internal class ShownPackageFilter(
    private val snapshot: Snapshot?,
    private val packages: Map<PackageName, PackageState>,
) : (PackageName) -> Boolean {
    override fun invoke(p: PackageName): Boolean = when {
        snapshot == null -> true
        else -> packages[p]?.enabled.let {
            // A package missing from the map gives null and is hidden, as are both DISABLED and
            // DISABLED_USER.
            it != null && it != EnabledState.DISABLED && it != EnabledState.DISABLED_USER
        }
    }
}
