package tv.garverio.core.engine

import tv.garverio.core.planner.GuardedSection

/**
 * Skips are finished from run.at only after the rollback reports success.
 */
internal suspend fun DefaultEngine.continueRunGuarded(run: DefaultEngine.Run, section: GuardedSection) {
    if (rollbackSection(run, section, HomeOutcome.CONNECTION_LOST)) {
        finishWithSkips(run, HomeOutcome.CONNECTION_LOST, run.at)
    }
}
