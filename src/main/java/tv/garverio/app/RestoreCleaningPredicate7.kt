/*
 * Suspending predicate that is true for every run state except the one captured Paused instance,
 * compared by identity.
 */
package tv.garverio.app

import tv.garverio.core.engine.RunState

private class RestoreCleaningPredicate7(private val paused: RunState.Paused) : suspend (RunState) -> Boolean {
    override suspend fun invoke(state: RunState): Boolean = state !== paused
}
