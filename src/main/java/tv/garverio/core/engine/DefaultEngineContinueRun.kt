package tv.garverio.core.engine

/**
 * Continues a run: if one of the plan's sections is still open, it is rolled back
 * with CONNECTION_LOST under guard and the rest is finished with skips; otherwise
 * the run is executed without persisting.
 */
internal suspend fun DefaultEngine.continueRun(run: DefaultEngine.Run) {
    // If several sections are open, only the first in plan order is rolled back here.
    val section = run.plan.sections.firstOrNull { it.name in run.openSections }
    if (section != null) {
        guarded(run) { continueRunGuarded(run, section) }
    } else {
        execute(run, false)
    }
}
