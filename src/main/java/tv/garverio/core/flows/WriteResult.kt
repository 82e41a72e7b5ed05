/*
 * Paused and Done carry the Plan with its run state, Refused lists reasons, and Failed holds a
 * detail text.
 */
package tv.garverio.core.flows

import tv.garverio.core.engine.RunState
import tv.garverio.core.planner.Plan

/** Outcome of one write run. */
sealed interface WriteResult {
    data object NoTv : WriteResult
    data class Refused(val reasons: List<String>) : WriteResult
    data class Paused(val plan: Plan, val paused: RunState.Paused) : WriteResult
    data class Done(val plan: Plan, val finished: RunState.Finished) : WriteResult
    /**
     * GateCancelled and NoTv carry no data, so callers tell them apart by type alone.
     */
    data object GateCancelled : WriteResult
    data class Failed(val detail: String) : WriteResult
}
