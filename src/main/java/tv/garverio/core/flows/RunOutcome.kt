package tv.garverio.core.flows

import tv.garverio.core.engine.RunState
import tv.garverio.core.engine.StartRefusal

/**
 * Every way a run request can end, so a when over it can be exhaustive.
 */
sealed interface RunOutcome {
    /** The run ended. */
    data class Finished(val state: RunState.Finished) : RunOutcome

    /** The run was paused. */
    data class Paused(val state: RunState.Paused) : RunOutcome

    /** The connection gate was cancelled. */
    data object GateCancelled : RunOutcome

    /** The engine refused to start the run. */
    data class StartRefused(val refusal: StartRefusal) : RunOutcome
}
