package tv.garverio.core.trust

import tv.garverio.core.model.LauncherArtifact

/**
 * The curtain's pin: the bundled curtain artifact.
 */
fun interface CurtainPin {
    /**
     * Implementations may throw when the bundled blob fails its pin, as BundledCurtainPin does.
     */
    fun bundled(): LauncherArtifact
}
