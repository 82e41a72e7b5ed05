package tv.garverio.app

import tv.garverio.core.model.ArtifactRef
import tv.garverio.core.registry.ArtifactFetcher
import tv.garverio.core.registry.FetchFailure
import tv.garverio.core.registry.FetchResult
import tv.garverio.core.trust.VerifiedIndex

/**
 * Decorator that fails closed unless the requested artifact belongs to a version of an
 * installable module in the current [VerifiedIndex] and neither its hash nor its signer
 * is revoked.
 */
class InstallableOnlyFetcher(
    private val delegate: ArtifactFetcher,
    /** Supplies the currently verified index, or null if there is none. */
    private val installableIndex: () -> VerifiedIndex?,
) : ArtifactFetcher {

    override suspend fun fetch(
        ref: ArtifactRef,
        onProgress: (bytes: Long, total: Long) -> Unit,
    ): FetchResult {
        // With no verified index, every fetch is refused.
        val index = installableIndex() ?: return refused
        if (!index.offers(ref)) {
            // Not an installable target — refuse without calling the delegate.
            return refused
        }
        // The delegate is reached only after both the index and offers checks pass.
        return delegate.fetch(ref, onProgress)
    }

    companion object {
        /**
         * Refusal is reported as an HTTP_ERROR with no detail, using one shared instance.
         */
        val refused = FetchResult.Failed(FetchFailure.HTTP_ERROR, null)
    }
}
