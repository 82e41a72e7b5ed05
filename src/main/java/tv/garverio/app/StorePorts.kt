package tv.garverio.app

import tv.garverio.core.flows.StoreRules
import tv.garverio.core.flows.UpdateChecker
import tv.garverio.core.registry.ArtifactFetcher
import tv.garverio.core.registry.HttpFetcher

/**
 * The build-flavour seam. Everything that differs between flavours reaches the
 * shared code through this contract.
 */
interface StorePorts {

    /** Channel name of this flavour, e.g. "play". */
    val flavour: String

    /** Where release manifests and artifacts may come from. */
    val hosts: Set<String>

    /** Release page link, if this flavour has one. */
    val releasePage: String?

    /** The release policy this flavour is held to. */
    val rules: StoreRules

    /** Whether updates may be switched off in this flavour. */
    val updatesMayGoOff: Boolean

    /** Builds the update orchestrator. */
    fun updateChecker(http: HttpFetcher): UpdateChecker

    /** Builds the add-on download path. */
    fun addOnFetcher(make: () -> ArtifactFetcher): ArtifactFetcher?
}
