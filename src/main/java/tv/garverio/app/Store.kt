package tv.garverio.app

import tv.garverio.core.flows.StoreRules
import tv.garverio.core.flows.UpdateChecker
import tv.garverio.core.model.ArtifactRef
import tv.garverio.core.registry.ArtifactFetcher
import tv.garverio.core.registry.FetchFailure
import tv.garverio.core.registry.FetchResult
import tv.garverio.core.registry.HttpFetcher

/**
 * The Play flavour. No self-update and no add-ons: the update checker never
 * reports a newer release and every add-on fetch is refused.
 */
object Store : StorePorts {

    /**
     * Channel name for this flavour.
     */
    override val flavour = "play"

    override val rules = StoreRules.PLAY

    /**
     * An empty set means no host is allowed for release manifests or artifacts.
     */
    override val hosts: Set<String> = emptySet()

    override val releasePage: String? = null

    /**
     * Follows the PLAY policy's updatesOff flag instead of a fixed value here.
     */
    override val updatesMayGoOff: Boolean = rules.updatesOff

    /**
     * The checker always yields null, so no newer release is ever reported.
     */
    override fun updateChecker(http: HttpFetcher): UpdateChecker = UpdateChecker { null }

    /**
     * `make` is never invoked, so no real fetcher is built in this flavour.
     */
    override fun addOnFetcher(make: () -> ArtifactFetcher): ArtifactFetcher = NoAddOns

    /** Refuses every add-on download. */
    object NoAddOns : ArtifactFetcher {
        override suspend fun fetch(ref: ArtifactRef, onProgress: (Long, Long) -> Unit): FetchResult =
            FetchResult.Failed(FetchFailure.HOST_NOT_ALLOWED, null)
    }
}
