package tv.garverio.core.probe

import tv.garverio.core.model.PackageName
import tv.garverio.core.session.TvSession

/**
 * The packages a TV session can launch.
 */
interface LaunchableApps {
    /**
     * A package with several launchable entries appears once.
     */
    suspend fun launchable(session: TvSession): Set<PackageName>
}
