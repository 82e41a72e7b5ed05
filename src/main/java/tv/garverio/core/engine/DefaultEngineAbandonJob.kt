package tv.garverio.core.engine

import tv.garverio.core.planner.GuardedSection

/**
 * Abandons a run: rolls back the open section (if any) with CONNECTION_LOST,
 * finishes the accessibility restore and ends the run as ABANDONED. Stops early
 * when a step reports false.
 */
internal suspend fun DefaultEngine.abandonJob(section: GuardedSection?, run: DefaultEngine.Run, restore: List<Int>) {
    if (section != null && !rollbackSection(run, section, HomeOutcome.CONNECTION_LOST)) {
        return
    }
    // Reached only with no section or a successful rollback, so restore never follows a failed
    // rollback.
    if (!finishAccessibilityRestore(run, restore)) {
        return
    }
    end(run, RunStatus.ABANDONED, run.home)
}
