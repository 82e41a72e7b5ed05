package tv.garverio.core.flows

import tv.garverio.core.registry.FetchFailure
import tv.garverio.core.trust.IndexFailure

/**
 * Sealed, so an exhaustive when over it must handle Loading, Failed and Ready.
 */
sealed interface IndexView {
    data object Loading : IndexView

    /** Either [verdict] or [fetch] may be null. [hasLast] tells whether an earlier index is available. */
    data class Failed(
        val verdict: IndexFailure?,
        val fetch: FetchFailure?,
        val hasLast: Boolean,
    ) : IndexView

    data class Ready(val stale: Boolean) : IndexView
}
