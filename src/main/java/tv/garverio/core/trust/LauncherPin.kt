package tv.garverio.core.trust

import tv.garverio.core.model.LauncherArtifact

/**
 * This supplies the launcher build the app ships with.
 */
interface LauncherPin {
    /** The pinned launcher build. */
    fun bundled(): LauncherArtifact
}
