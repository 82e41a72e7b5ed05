package tv.garverio.core.flows

import tv.garverio.core.engine.RunState

// resolveOpen: true once the run state is no longer the given pause.
private class TvWriterResolveOpenMoved(private val paused: RunState.Paused) : suspend (RunState) -> Boolean {
    /**
     * Uses equals, not identity; any state unequal to the pause returns true.
     */
    override suspend fun invoke(it: RunState): Boolean = it != paused
}
